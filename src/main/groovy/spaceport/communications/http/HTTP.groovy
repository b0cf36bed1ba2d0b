/*
 * Plain HTTP requests on Apache httpclient. Each call takes the URL as the caller built it and the
 * options headers, body and queryParams, and returns a map with the reply's body (also for error
 * statuses), its headers (each name with the list of its values), and error, which is
 * set when the status is 400 or more or the request failed. Cookies are never stored between calls.
 */
package spaceport.communications.http

import org.apache.http.client.methods.HttpDelete
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.methods.HttpPut
import org.apache.http.client.methods.HttpRequestBase
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients
import org.apache.http.util.EntityUtils

class HTTP {

    private static final CloseableHttpClient client = HttpClients.custom().disableCookieManagement().build()

    static Map get(String url, Map options = [:]) { send(new HttpGet(uri(url, options)), options) }

    static Map post(String url, Map options = [:]) { send(new HttpPost(uri(url, options)), options) }

    static Map put(String url, Map options = [:]) { send(new HttpPut(uri(url, options)), options) }

    static Map delete(String url, Map options = [:]) { send(new HttpDelete(uri(url, options)), options) }

    /**
     * Appends the URL-encoded queryParams with "?", or "&" when the URL holds a "?" already.
     */
    private static String uri(String url, Map options) {
        if (options.queryParams) {
            url += (url.contains('?') ? '&' : '?') + options.queryParams.collect { key, value ->
                URLEncoder.encode(key as String, 'UTF-8') + '=' + URLEncoder.encode(value as String, 'UTF-8')
            }.join('&')
        }
        url
    }

    private static Map send(HttpRequestBase request, Map options) {
        options.headers?.each { name, value -> request.setHeader(name as String, value as String) }
        if (options.body != null && request instanceof HttpEntityEnclosingRequestBase) {
            request.entity = new StringEntity(options.body as String, ContentType.APPLICATION_JSON)
        }
        try {
            client.execute(request).withCloseable { response ->
                int status = response.statusLine.statusCode
                [body   : response.entity ? EntityUtils.toString(response.entity, 'UTF-8') : null,
                 headers: response.allHeaders.groupBy { it.name }.collectEntries { name, values -> [name, values*.value] },
                 error  : status >= 400 ? response.statusLine.toString() : null]
            }
        } catch (IOException e) {
            [body: null, headers: [:], error: e.toString()]
        }
    }
}
