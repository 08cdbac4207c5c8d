/*
 * Handles the "doc/interface/" routes that read and change how the DocInterface connects to its
 * reader. GET "currentsettings" reports the port name, port type, interface type and protocol
 * type. POST "currentsettings" applies new values through updateConnectionSettings, but only while
 * the reader is not connected, and then echoes what the interface reports back. "possiblesettings"
 * returns a fixed list of numeric port and interface codes for clients to choose from.
 */
package de.renrator.iidservice.controllers;

import de.renrator.iidservice.readerinterfaces.DocInterface;
import de.renrator.iidservice.utils.ResponseWrapper;

import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DocInterfaceController
{
	public static ResponseWrapper handleRequest(String path, Method method, Map<String,List<String>> urlparams, DocInterface doc)
	{
		String preparedPath = path.replace("doc/interface/", "");
		
		//interface-scope functions
		ResponseWrapper response = null;
		switch(preparedPath)
		{
		
		case "currentsettings":
			// Method is an enum, so == compares the constants directly.
			if(method == Method.GET)
			{
				try
				{
					JSONObject jsonContent = new JSONObject();
					// Appending "" turns a null port name into the text "null" instead of leaving
					// the value out of the JSON.
					jsonContent.put("portName", doc.getPortName() + "");
					jsonContent.put("portType", doc.getPortType());
					jsonContent.put("interfaceType", doc.getInterfaceType());
					jsonContent.put("protocolType", doc.getProtocolType());
					response = new ResponseWrapper(Status.OK, jsonContent.toString());
				}
				catch(Exception e) { e.printStackTrace(); }
			}
			
			if(method == Method.POST)
			{		
				// Settings can only change while disconnected; a POST during a connection gets
				// BAD_REQUEST.
				if(doc.isConnected())
				{
					response = new ResponseWrapper(Status.BAD_REQUEST, "{}");
				}
				else
				{
					try
					{
						// "protocoltype" is optional, and a key that is present but empty keeps
						// its default of "" or 0.
						if(urlparams.containsKey("portname") && urlparams.containsKey("porttype") && urlparams.containsKey("interfacetype"))
						{							
							List<String> param1 = urlparams.get("portname");
							List<String> param2 = urlparams.get("porttype");
							List<String> param3 = urlparams.get("interfacetype");
							List<String> param4 = urlparams.get("protocoltype");
							
							String portName = "";
							int portType = 0;
							int interfaceType = 0;
							int protocolType = 0;
							
							if(param1 != null)
								if(param1.size() > 0)
									portName = param1.get(0);
							
							if(param2 != null)
								if(param2.size() > 0)
									portType = Integer.parseInt(param2.get(0));
							
							if(param3 != null)
								if(param3.size() > 0)
									interfaceType = Integer.parseInt(param3.get(0));
							
							if(param4 != null)
								if(param4.size() > 0)
									protocolType = Integer.parseInt(param4.get(0));
							
							try
							{
								// A protocol type of 0 or none is replaced by a default from the
								// interface type. With interfacetype=868 and no protocoltype, 4 is
								// passed; with 1356, 3 is passed.
								doc.updateConnectionSettings(portName, portType, interfaceType, (protocolType == 0) ? ((interfaceType == 868) ? 4 : 3) : protocolType);
								try
								{
									JSONObject jsonContent = new JSONObject();
									jsonContent.put("portName", doc.getPortName() + "");
									jsonContent.put("portType", doc.getPortType());
									jsonContent.put("interfaceType", doc.getInterfaceType());
									jsonContent.put("protocolType", doc.getProtocolType());
									response = new ResponseWrapper(Status.OK, jsonContent.toString());
								}
								catch(Exception e) { e.printStackTrace(); }
							}
							catch(IllegalArgumentException e)
							{
								// The exception message itself becomes the response body.
								response = new ResponseWrapper(Status.BAD_REQUEST, e.getMessage());
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					catch(Exception e) { e.printStackTrace(); }
				}
				
				if(response == null)
					response = new ResponseWrapper(Status.NOT_FOUND, "{}");
			}
			
			break;
		
		// Answers the same fixed codes for any HTTP method, whatever the reader's state.
		case "possiblesettings":
			try
			{
				JSONObject jsonContent = new JSONObject();
				jsonContent.put("portName", "");
				
				JSONObject possiblePortTypes = new JSONObject();
				possiblePortTypes.put("serial", 0);
				possiblePortTypes.put("bluetooth", 2);
				possiblePortTypes.put("USB", 4);
				jsonContent.put("portType", possiblePortTypes);
				
				JSONObject possibleInterfaceTypes = new JSONObject();
				possibleInterfaceTypes.put("HF", 1356);
				possibleInterfaceTypes.put("UHF", 868);
				jsonContent.put("interfaceType", possibleInterfaceTypes);
				
				response = new ResponseWrapper(Status.OK, jsonContent.toString());
			}
			catch(Exception e) { e.printStackTrace(); }
			break;
			
		}
		
		return response;
	}
}
