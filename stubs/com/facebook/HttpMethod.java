/* Stand-in for the Facebook SDK's HttpMethod: how a Graph request is sent. */
package com.facebook;

/**
 * Only GET and POST here; the SDK's enum also has DELETE.
 */
public enum HttpMethod {
    GET,
    POST
}
