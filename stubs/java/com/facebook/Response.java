/* Stand-in for the Facebook SDK 3 Response: not the real SDK; carries nothing, it is only handed
 * to Request.GraphUserCallback beside the user. */
package com.facebook;

/**
 * The SDK's Response has getError() and getGraphObject().
 */
public class Response {
}
