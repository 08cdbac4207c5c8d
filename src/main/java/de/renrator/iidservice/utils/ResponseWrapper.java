/*
 * Builds a fixed-length NanoHTTPD response with a UTF-8 JSON content type and keeps the body text
 * beside it, so callers can read the text without touching the response.
 */
package de.renrator.iidservice.utils;

import fi.iki.elonen.NanoHTTPD;

public class ResponseWrapper
{
  private final String responseBody;
  private final NanoHTTPD.Response response;
  
  public ResponseWrapper(NanoHTTPD.Response.Status status, String responseBody)
  {
    this.responseBody = responseBody;
    this.response = NanoHTTPD.newFixedLengthResponse(status, "application/json; charset=utf-8", responseBody);
  }
  
  public String getResponseBody()
  {
    return responseBody;
  }
  
  public NanoHTTPD.Response getResponse()
  {
    return response;
  }
}
