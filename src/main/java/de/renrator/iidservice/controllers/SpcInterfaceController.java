/*
 * Handles spc/interface/ requests that read or change the port an SpcInterface uses. A GET on
 * currentsettings returns the port name and type as JSON. A POST changes them only while the
 * interface is disconnected, then echoes the values now applied. possiblesettings lists the
 * accepted port type codes, and the class holds no state.
 */
package de.renrator.iidservice.controllers;

import de.renrator.iidservice.readerinterfaces.SpcInterface;
import de.renrator.iidservice.utils.ResponseWrapper;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SpcInterfaceController {
  public static ResponseWrapper handleRequest(String resourceType, NanoHTTPD.Method method, Map<String, List<String>> params,
                                              SpcInterface spcInterface){
    ResponseWrapper responseWrapper = null;

    // Every occurrence of the prefix is stripped, so spc/interface/currentsettings becomes
    // currentsettings.
    String interfaceRequestType = resourceType.replace("spc/interface/", "");
    switch(interfaceRequestType) {
      case "currentsettings":
        if (method == NanoHTTPD.Method.GET) {
          try {
            JSONObject jsonObject = new JSONObject();
            // Concatenating with an empty string turns a null port name into the text null instead
            // of leaving the key out.
            jsonObject.put("portName", "" + spcInterface.getPortName());
            jsonObject.put("portType", spcInterface.getPortType());

            responseWrapper = new ResponseWrapper(NanoHTTPD.Response.Status.OK, jsonObject.toString());
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        if (method == NanoHTTPD.Method.POST) {
          // While a connection is open, any change of port settings is refused with 400.
          if (spcInterface.isConnected()) {
            responseWrapper = new ResponseWrapper(NanoHTTPD.Response.Status.BAD_REQUEST, "{}");
          } else {
            try {
              // Both parameters must be present; if either is missing, nothing changes and the
              // fallback below answers 404.
              if (params.containsKey("portname") && params.containsKey("porttype")) {

                String portName = "";
                int portType = 0;

                if (params.containsKey("portname")) {
                  List<String> entries = params.get("portname");
                  if (entries != null && entries.size() > 0) {
                    portName = entries.get(0);
                  }
                }

                if (params.containsKey("porttype")) {
                  List<String> entries = params.get("porttype");
                  if (entries != null && entries.size() > 0) {
                    // A non-numeric value throws NumberFormatException here, outside the inner
                    // try. The outer catch only prints it, so the request ends as 404, not 400.
                    portType = Integer.parseInt(entries.get(0));
                  }
                }

                try {
                  // Rejected settings arrive as IllegalArgumentException, whose message becomes
                  // the 400 body. The values are read again afterwards, so the reply shows what
                  // the interface now holds.
                  spcInterface.updateConnectionSettings(portName, portType);

                  try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("portName", "" + spcInterface.getPortName());
                    jsonObject.put("portType", spcInterface.getPortType());

                    responseWrapper = new ResponseWrapper(NanoHTTPD.Response.Status.OK, jsonObject.toString());
                  } catch (Exception e) {
                    e.printStackTrace();
                  }

                } catch (IllegalArgumentException illegalArg) {
                  responseWrapper = new ResponseWrapper(NanoHTTPD.Response.Status.BAD_REQUEST, illegalArg.getMessage());
                } catch (Exception e) {
                  e.printStackTrace();
                }

              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          // Catches every POST path that set nothing, such as missing parameters or a printed
          // exception. Methods other than GET and POST get null.
          if (responseWrapper == null) {
            responseWrapper = new ResponseWrapper(NanoHTTPD.Response.Status.NOT_FOUND, "{}");
          }
        }
        break;
      // Answered for any HTTP method with a fixed body; the interface is not consulted.
      case "possiblesettings":
        try {
          JSONObject rootJson = new JSONObject();
          rootJson.put("portName", "");

          JSONObject portTypes = new JSONObject();
          portTypes.put("serial", 0);
          portTypes.put("bluetooth", 2);
          portTypes.put("USB", 4);

          rootJson.put("portType", portTypes);

          responseWrapper = new ResponseWrapper(NanoHTTPD.Response.Status.OK, rootJson.toString());
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
    }

    return responseWrapper;
  }
}
