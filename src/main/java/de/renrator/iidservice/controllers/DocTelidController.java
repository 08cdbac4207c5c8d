/*
 * Serves "doc/telidtransponder/getsensordata" by reading one TELID sensor through the
 * DocInterface. It reports the serial number in both decimal and hex, one measurement set stamped
 * with the current local time, and the TELID description. Any exception or null sensor result
 * becomes NOT_FOUND, and any other path returns null.
 */
package de.renrator.iidservice.controllers;

import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.iidservice.readerinterfaces.DocInterface;
import de.renrator.iidservice.utils.ResponseWrapper;

import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocTelidController
{
	public static ResponseWrapper handleRequest(String path, Method method, Map<String,List<String>> urlparams, DocInterface doc)
	{
		String preparedPath = path.replace("doc/telidtransponder/", "");
		
		//TELID-scope functions
		ResponseWrapper response = null;
		switch(preparedPath)
		{
			case "getsensordata":
				try
				{
					// The fixed argument is passed through unchanged to getSensorData.
					TELIDSensorInfo sensorInfo = doc.getSensorData(0xFC);	
					if(sensorInfo != null)
					{
						try
						{
							JSONObject jsonContent = new JSONObject();							
							
							int productType = sensorInfo.getProductGroup();
							//product group 0xFF carries a decimal serial number
							if(productType == (byte) 0xFF)
							{
								jsonContent.put("serialNumber", sensorInfo.getSerialNumber());
								// Converts the decimal serial to uppercase hex padded with spaces,
								// not zeros, to four characters. For example, "1234" becomes "4d2"
								// and then " 4D2".
								String instrumentSNumHex = String.format("%4s", Integer.toString(Integer.parseInt(sensorInfo.getSerialNumber()), 16)).toUpperCase(Locale.ROOT);
								jsonContent.put("serialNumberHex", instrumentSNumHex);
							}
							else
							{
								// Here the serial is already hex, so it is parsed base 16. For
								// example, "04D2" gives the decimal "1234".
								jsonContent.put("serialNumber", Integer.toString(Integer.parseInt(sensorInfo.getSerialNumber(), 16)));
								jsonContent.put("serialNumberHex", sensorInfo.getSerialNumber());
							}
							
							JSONArray jsonReportArray = new JSONArray();
							JSONObject jsonReport = new JSONObject();
							// The timestamp marks when the response was built, not when the sensor
							// measured. It is in ISO-8601 form with a zone offset such as +01:00.
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.getDefault());
							jsonReport.put("timestamp", simpleDateFormat.format(Calendar.getInstance().getTime()));
							
							JSONArray jsonValues = new JSONArray();
							// Loops over the units array, so the values and symbols arrays must be
							// at least as long. A shorter one throws, and the request ends as
							// NOT_FOUND.
							for(int i = 0; i < sensorInfo.getSensorUnits().length; i++)
							{
								JSONObject jsonValue = new JSONObject();								
									       jsonValue.put("magnitude", sensorInfo.getSensorValues()[i] + "");
									       jsonValue.put("unit", sensorInfo.getSensorUnits()[i]);
									       // valueType is always -1 here.
									       jsonValue.put("valueType", -1);
									       jsonValue.put("symbol", sensorInfo.getSensorSymbols()[i]);
									       
								jsonValues.put(jsonValue);
							}
							
							jsonReport.put("values", jsonValues);
							jsonReportArray.put(jsonReport);
							jsonContent.put("measurements", jsonReportArray);
							
							//TELID description
							jsonContent.put("description", sensorInfo.getTELIDDescription());
							
							response = new ResponseWrapper(Status.OK, jsonContent.toString());
						}
						catch(Exception e) { e.printStackTrace(); }
					}					
				}
				catch(Exception e) { e.printStackTrace(); }					
				
				if(response == null)
					response = new ResponseWrapper(Status.NOT_FOUND, "{}");
				
				break;
		}
		
		return response;
	}
}
