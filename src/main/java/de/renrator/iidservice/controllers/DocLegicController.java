/*
 * Serves the single "doc/legic/readpersonalbadge" route. It asks the DocInterface for the LEGIC
 * personal badge and returns it as JSON under "badgeIdLEGIC". Any other path under "doc/legic/"
 * returns null.
 */
package de.renrator.iidservice.controllers;

import de.renrator.iidservice.readerinterfaces.DocInterface;
import de.renrator.iidservice.utils.ResponseWrapper;

import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DocLegicController
{
	public static ResponseWrapper handleRequest(String path, Method method, Map<String,List<String>> urlparams, DocInterface doc)
	{
		String preparedPath = path.replace("doc/legic/", "");
		
		//LEGIC-scope functions
		ResponseWrapper response = null;
		switch(preparedPath)
		{
			case "readpersonalbadge":
				String legicPersonalBadge = doc.getLegicPersonalBadge();	
				if(legicPersonalBadge != null)
				{
					try
					{
						JSONObject jsonContent = new JSONObject();
						jsonContent.put("badgeIdLEGIC", legicPersonalBadge);
						response = new ResponseWrapper(Status.OK, jsonContent.toString());
					}
					catch(Exception e) { e.printStackTrace(); }
				}
				
				// A null badge or a failed JSON build both end as NOT_FOUND with an empty JSON
				// object.
				if(response == null)
					response = new ResponseWrapper(Status.NOT_FOUND, "{}");
				
				break;
		}
		
		return response;
	}
}
