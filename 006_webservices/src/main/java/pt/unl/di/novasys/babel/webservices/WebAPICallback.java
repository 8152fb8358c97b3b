package pt.unl.di.novasys.babel.webservices;

import pt.unl.di.novasys.babel.webservices.utils.GenericWebAPIResponse;

/***
 * Interface used to handle the return of calls made in GenericWebAPI.
 *
 ***/
public interface WebAPICallback {

	/**
	 * Function used to return the result of a request sent by a GenericWebAPI.
	 * @param opUniqueID		The unique identifier of the request.
	 * @param response		The result of the request.
	 */
	void triggerResponse(String opUniqueID,GenericWebAPIResponse response);
	
}
