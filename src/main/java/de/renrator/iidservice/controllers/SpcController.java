/*
 * Routes requests whose resource path starts with spc/ to an SpcInterface and wraps each result in
 * a ResponseWrapper. The static handleRequest strips the prefix, switches on the action name that
 * remains and reads only the first value of each parameter. Lifecycle actions answer with the text
 * true or false, read actions turn the latest received record or heartbeat into JSON, and send
 * actions forward a POSTed request. The method keeps no state; everything it reports comes from
 * the interface passed in.
 */
package de.renrator.iidservice.controllers;

import de.renrator.iidservice.readerinterfaces.SpcInterface;
import de.renrator.iidservice.utils.ResponseWrapper;
import de.renrator.iidservice.utils.SpcHeartbeat;
import de.renrator.iidservice.utils.SpcRawData;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SpcController {
  public static ResponseWrapper handleRequest(String resourceType, NanoHTTPD.Method method, Map<String, List<String>> params,
                                              SpcInterface spcInterface){
    // Stays null, and is returned as null, in these cases: an action name not listed below, a send
    // action that is not POSTed or lacks its parameter, or an exception that is caught and only
    // printed.
    ResponseWrapper responseWrapper = null;

    // replace removes every occurrence, not just a leading one, so spc/initialize becomes
    // initialize; any other leftover text matches no case.
    String spcRequestType = resourceType.replace("spc/", "");
    switch(spcRequestType){
      case "initialize":
        try {
          // Parameters that are not given reach the interface as a null prefix, a null suffix and
          // a false protocol flag.
          String spcDataPrefix = null;
          String spcDataSuffix = null;
          boolean useMssProtocol = false;

          if (params.containsKey("spcdataprefix")) {
            List<String> entries = params.get("spcdataprefix");
            if (entries != null && entries.size() > 0) {
              spcDataPrefix = entries.get(0);
            }
          }

          if (params.containsKey("spcdatasuffix")) {
            List<String> entries = params.get("spcdatasuffix");
            if (entries != null && entries.size() > 0) {
              spcDataSuffix = entries.get(0);
            }
          }

          if (params.containsKey("usemssprotocol")) {
            List<String> entries = params.get("usemssprotocol");
            if (entries != null && entries.size() > 0) {
              // parseBoolean yields true only for true in any letter case, so yes or 1 leave the
              // flag false.
              useMssProtocol = Boolean.parseBoolean(entries.get(0));
            }
          }

          boolean initSuccess = spcInterface.initialize(spcDataPrefix, spcDataSuffix, useMssProtocol);

          responseWrapper = new ResponseWrapper(NanoHTTPD.Response.Status.OK, Boolean.toString(initSuccess));
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      case "isinitialized":
        // The initialisation state is answered with the connection state of the interface.
        boolean isConnected = spcInterface.isConnected();
        responseWrapper = new ResponseWrapper(NanoHTTPD.Response.Status.OK, Boolean.toString(isConnected));
        break;
      case "terminate":
        boolean terminateSuccess = spcInterface.terminate();
        responseWrapper = new ResponseWrapper(NanoHTTPD.Response.Status.OK, Boolean.toString(terminateSuccess));
        break;
      case "receive":
        SpcRawData recvData = spcInterface.getLastRawData();
        // With no data yet, the reply is 404 with an empty JSON object instead of null fields.
        if(recvData != null){
          try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("timestamp", recvData.getTimestampText());
            jsonObject.put("readerID", recvData.getReaderID());
            jsonObject.put("data", recvData.getData());

            responseWrapper = new ResponseWrapper(NanoHTTPD.Response.Status.OK, jsonObject.toString());
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          responseWrapper = new ResponseWrapper(NanoHTTPD.Response.Status.NOT_FOUND, "{}");
        }
        break;
      case "lastheartbeat":
        SpcHeartbeat lastHeartbeat = spcInterface.getLastHeartbeat();

        if(lastHeartbeat != null){
          try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("timestamp", lastHeartbeat.getTimestampText());
            jsonObject.put("readerID", lastHeartbeat.getReaderID());
            jsonObject.put("batteryStatus", lastHeartbeat.getBatteryStatus());
            jsonObject.put("scriptName", lastHeartbeat.getScriptName());

            responseWrapper = new ResponseWrapper(NanoHTTPD.Response.Status.OK, jsonObject.toString());
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          responseWrapper = new ResponseWrapper(NanoHTTPD.Response.Status.NOT_FOUND, "{}");
        }

        break;
      case "sendspcrequestascii":
        // Enum compareTo is zero only for the same constant, so only POST gets through; GET and
        // the rest fall through with a null response.
        if(method.compareTo(NanoHTTPD.Method.POST) == 0){
          try {
            if(params.containsKey("request")){
              List<String> entries = params.get("request");
              if (entries != null && entries.size() > 0) {
                String request = entries.get(0);
                try {
                  spcInterface.sendSpcRequestAscii(request);
                  responseWrapper = new ResponseWrapper(NanoHTTPD.Response.Status.OK, "{}");
                } catch (Exception e) {
                  // A send that throws is answered as 404 with an empty object; the exception is
                  // not passed on.
                  responseWrapper = new ResponseWrapper(NanoHTTPD.Response.Status.NOT_FOUND, "{}");
                }
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        break;
      case "sendspcrequestbytes":
        if(method.compareTo(NanoHTTPD.Method.POST) == 0){
          try {
            if(params.containsKey("requesthex")){
              List<String> entries = params.get("requesthex");
              if (entries != null && entries.size() > 0) {
                String requestHex = entries.get(0);
                try {
                  // The hex text goes to the interface unchanged, so parsing it is up to
                  // sendSpcRequestHex; if that throws, the reply is also 404.
                  spcInterface.sendSpcRequestHex(requestHex);
                  responseWrapper = new ResponseWrapper(NanoHTTPD.Response.Status.OK, "{}");
                } catch (Exception e) {
                  responseWrapper = new ResponseWrapper(NanoHTTPD.Response.Status.NOT_FOUND, "{}");
                }
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        break;
    }

    return responseWrapper;
  }
}
