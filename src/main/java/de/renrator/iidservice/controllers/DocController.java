/*
 * Serves the reader-level HTTP routes under "doc/" by calling the given DocInterface and turning
 * its results into JSON text inside a ResponseWrapper. Paths starting with "telidtransponder/" or
 * "legic/" go to their own controllers; everything else is matched by name in one switch. Read
 * results are sent as hex strings with the spaces removed. Each route builds its response on its
 * own, and a missing route, wrong HTTP method or caught exception can leave the returned wrapper
 * null.
 */
package de.renrator.iidservice.controllers;

import de.renrator.iidservice.readerinterfaces.DocInterface;
import de.renrator.iidservice.utils.ResponseWrapper;
import de.renrator.utils.HardwareInfo;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.UHF_ScanResults;
import de.renrator.utils.UHF_TagScanInfo;
import de.renrator.utils.UHF_TagUII;

import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static de.renrator.utils.HelperFunctions.bytesToHexStr;

public class DocController
{
	public static ResponseWrapper handleRequest(String path, Method method, Map<String,List<String>> urlparams, DocInterface doc)
	{
		// String.replace drops every "doc/" in the path, not only the leading one. The
		// sub-controllers get the unchanged path and strip their own longer prefixes.
		String preparedPath = path.replace("doc/", "");
		
		//TELID sub-controller
		if(preparedPath.startsWith("telidtransponder/"))
			return DocTelidController.handleRequest(path, method, urlparams, doc);
		
		//LEGIC sub-controller
		if(preparedPath.startsWith("legic/"))
			return DocLegicController.handleRequest(path, method, urlparams, doc);
		
		//DOC-scope functions
		ResponseWrapper response = null;
		// A name not listed here returns null. So does a route whose method check fails or whose
		// exception is caught before a response is set.
		switch(preparedPath)
		{
			case "identify":			
				//special case for identification of UHF interface type
				if (doc.getInterfaceType() == 868)
				{
					UHF_ScanResults uhfScanResults = doc.identifyUhf();
					if (uhfScanResults != null)
					{
						if (uhfScanResults.getFoundTagsCount() > 0)
						{
							try
							{
								JSONObject jsonContent = new JSONObject();
								jsonContent.put("interfaceType", 868);
								JSONArray jsonScanResults = new JSONArray();
								
								List<UHF_TagScanInfo> tags = uhfScanResults.getFoundTags();
								// Sorts the found tags by descending RSSI so the strongest comes
								// first. For example, a tag at -40 is listed before one at -60.
								tags.sort(Collections.reverseOrder(Comparator.comparingDouble(UHF_TagScanInfo::getRSSI)));
								for(UHF_TagScanInfo tag : tags)
								{
									UHF_TagUII tagUII = tag.getUII();
									
									JSONObject jsonTagID = new JSONObject();
									// PC and UII are sent as separate hex strings so a client can
									// address the tag by either.
									jsonTagID.put("PC", bytesToHexStr(tagUII.getPcBytes()).replace(" ", ""));
									jsonTagID.put("UII", bytesToHexStr(tagUII.getUiiBytes()).replace(" ", ""));
									
									JSONObject jsonScan = new JSONObject();
									jsonScan.put("TagID", jsonTagID);
									jsonScan.put("antennaNumber", tag.getAntennaNumber());
									jsonScan.put("RSSI", tag.getRSSI());
									
									jsonScanResults.put(jsonScan);
								}
	
								jsonContent.put("scanResult", jsonScanResults);
								// If building the JSON throws, the catch only prints the trace,
								// and the method returns null rather than an error status.
								response = new ResponseWrapper(Status.OK, jsonContent.toString());
							}
							catch(Exception e) { e.printStackTrace(); }
						}
						else
							response = new ResponseWrapper(Status.NOT_FOUND, "{}");
					}
					else
						response = new ResponseWrapper(Status.NOT_FOUND, "{}");
				}
				else
				{
					//all other interface types
					byte[] scanResults = doc.identify();
					if(scanResults != null)
					{
						try
						{
							JSONObject jsonContent = new JSONObject();
							// This branch always reports 1356, whatever interface type the reader
							// is actually set to.
							jsonContent.put("interfaceType", 1356);
							JSONObject jsonScan = new JSONObject();
							jsonScan.put("TagID", bytesToHexStr(scanResults).replace(" ", ""));
							jsonContent.put("scanResult", jsonScan);
							response = new ResponseWrapper(Status.OK, jsonContent.toString());
						}
						catch(Exception e) { e.printStackTrace(); }
					}
					else
						response = new ResponseWrapper(Status.NOT_FOUND, "{}");
				}
				break;
				
			case "initialize":
				boolean inited = doc.initialize();
				response = new ResponseWrapper(Status.OK, Boolean.toString(inited));
				break;
				
			case "terminate":
				boolean terminated = doc.terminate();
				response = new ResponseWrapper(Status.OK, Boolean.toString(terminated));
				break;
			
			case "readerinfo":
				ReaderIDInfo params = doc.getReaderInfo();
				if(params != null)
				{
					try
					{
						JSONObject jsonContent = new JSONObject();
						jsonContent.put("readerID", params.getReaderID());
						jsonContent.put("hwInfo", params.getHwInfo());
						jsonContent.put("fwInfo", params.getFwInfo());
						jsonContent.put("hexString", bytesToHexStr(params.getBytes()).replace(" ", ""));
						
						HardwareInfo hwInfo = params.getHwInformation();
						
						if(hwInfo != null)
						{
							JSONObject jsonHwInfo = new JSONObject();
							jsonHwInfo.put("deviceType", hwInfo.getDeviceType());
							jsonHwInfo.put("hwInfo", hwInfo.getHwInfo());
							jsonHwInfo.put("fwInfo", hwInfo.getFwInfo());
							jsonHwInfo.put("hexString", hwInfo.toHexString().replace(" ", ""));
							
							byte[] rawBytes = hwInfo.getBytes();
							
							//check if this reader is an UHF reader
							
							boolean isUhfReader = false;
							// The layout read here is byte 8 as a block count, then blocks from
							// byte 9 on, each with a one-byte length prefix. For example, 14 bytes
							// with byte 8 = 1 and byte 9 = 4 give a single block made of bytes 10
							// to 13.
							if(rawBytes.length > 9)
							{
								byte blockCount = rawBytes[8];
								byte[] individualBlocks = new byte[rawBytes.length - 9];
								System.arraycopy(rawBytes, 9, individualBlocks, 0, rawBytes.length - 9);
								
								int indexPos = 0;
								// blockCount is a signed byte, so a count above 0x7F is negative
								// and no block is examined.
								for(int blockIndex = 0; blockIndex < blockCount; blockIndex++)
								{
									byte blockSize = individualBlocks[indexPos];
									indexPos += 1;					
									// A negative or too-large size, or a block shorter than two
									// bytes, throws. The catch around this case then leaves no
									// response.
									byte[] block = new byte[blockSize];
									System.arraycopy(individualBlocks, indexPos, block, 0, blockSize);
									indexPos += block.length;
									
									//if bit #2 of byte #1 is set the reader is stated to support UHF
									if((block[1] & 0x04) != 0)
									{
										isUhfReader = true;
										// The first block that flags UHF decides the result, and
										// later blocks are not read.
										break;
									}										
								}
							}
							
							jsonHwInfo.put("isUhfReader", isUhfReader);
							jsonContent.put("hwInfoDetails", jsonHwInfo);
						}
						
						response = new ResponseWrapper(Status.OK, jsonContent.toString());
					}
					catch(Exception e) { e.printStackTrace(); }
				}
				else
					response = new ResponseWrapper(Status.NOT_FOUND, "{}");
				break;
				
			case "writebytes":
				// Only POST is served here; other methods fall through with a null response.
				if(method.compareTo(Method.POST) == 0)
				{
					try
					{
						if(urlparams.containsKey("tagid") && urlparams.containsKey("pagenum") && urlparams.containsKey("frombyte") && urlparams.containsKey("data"))
						{
							List<String> values1 = urlparams.get("tagid");
							List<String> values2 = urlparams.get("pagenum");
							List<String> values3 = urlparams.get("frombyte");
							List<String> values4 = urlparams.get("data");
							
							if(values1 != null && values2 != null && values3 != null && values4 != null)
							{
								if(values1.size() > 0 && values2.size() > 0 && values3.size() > 0 && values4.size() > 0)
								{
									String tagid = values1.get(0);
									// A non-numeric pagenum or frombyte throws
									// NumberFormatException into the outer catch. That gives a
									// null response, not NOT_FOUND.
									int pagenum = Integer.parseInt(values2.get(0));
									int frombyte = Integer.parseInt(values3.get(0));
									String data = values4.get(0);
									
									boolean result = doc.writeBytes(tagid, pagenum, frombyte, data);
									if(result)
									{
										try
										{
											JSONObject jsonContent = new JSONObject();
											jsonContent.put("tagID", tagid);
											jsonContent.put("pageNum", pagenum);
											jsonContent.put("fromByte", frombyte);
											jsonContent.put("data", data);
											
											response = new ResponseWrapper(Status.OK, jsonContent.toString());
										}
										catch(Exception e) { e.printStackTrace(); }
									}
									else
									{
										// A write that returns false is reported as NOT_FOUND.
										// Missing or empty parameters produce no response at all.
										response = new ResponseWrapper(Status.NOT_FOUND, "{}");
									}
								}
							}
						}
					}
					catch(Exception e) { e.printStackTrace(); }
				}
				
				break;
				
			case "readbytes":
				if(method.compareTo(Method.GET) == 0)
				{
					try
					{
						if(urlparams.containsKey("tagid") && urlparams.containsKey("pagenum") && urlparams.containsKey("frombyte") && urlparams.containsKey("lengthbytes"))
						{
							List<String> values1 = urlparams.get("tagid");
							List<String> values2 = urlparams.get("pagenum");
							List<String> values3 = urlparams.get("frombyte");
							List<String> values4 = urlparams.get("lengthbytes");
							
							if(values1 != null && values2 != null && values3 != null && values4 != null)
							{
								if(values1.size() > 0 && values2.size() > 0 && values3.size() > 0 && values4.size() > 0)
								{
									String tagid = values1.get(0);
									int pagenum = Integer.parseInt(values2.get(0));
									int frombyte = Integer.parseInt(values3.get(0));
									int lenbytes = Integer.parseInt(values4.get(0));
									
									// A null read result is reported as NOT_FOUND; otherwise the
									// bytes go out as one unspaced hex string.
									byte[] data = doc.readBytes(tagid, pagenum, frombyte, lenbytes);
									if(data != null)
									{
										try
										{
											JSONObject jsonContent = new JSONObject();
											jsonContent.put("tagID", tagid);
											jsonContent.put("pageNum", pagenum);
											jsonContent.put("fromByte", frombyte);
											jsonContent.put("lengthBytes", lenbytes);
											jsonContent.put("data", bytesToHexStr(data).replace(" ", ""));
											
											response = new ResponseWrapper(Status.OK, jsonContent.toString());
										}
										catch(Exception e) { e.printStackTrace(); }
									}
									else
									{
										response = new ResponseWrapper(Status.NOT_FOUND, "{}");
									}
								}
							}
						}
					}
					catch(Exception e) { e.printStackTrace(); }
				}
				
				break;
				
			case "timeout":
				if(method.compareTo(Method.GET) == 0)
				{
					// The timeout is sent as plain decimal text, not as JSON.
					int timeMs = doc.getTimeout();
					response = new ResponseWrapper(Status.OK, Integer.toString(timeMs));
				}
				
				if(method.compareTo(Method.POST) == 0)
				{
					try { if(urlparams.containsKey("value")) { List<String> values = urlparams.get("value"); if(values != null) { if(values.size() > 0) { int time = Integer.parseInt(values.get(0)); doc.setTimeout(time); response = new ResponseWrapper(Status.OK, "{}"); } } } }
					catch(Exception e) { e.printStackTrace(); }
					
					// A POST without a usable integer "value" falls back to NOT_FOUND. Methods
					// other than GET and POST still return null.
					if(response == null)
						response = new ResponseWrapper(Status.NOT_FOUND, "{}");
				}
				
				break;
				
			case "isconnected":
				// The body is the bare text "true" or "false".
				boolean connected = doc.isConnected();
				response = new ResponseWrapper(Status.OK, Boolean.toString(connected));
				break;
		}
		
		return response;
	}
}
