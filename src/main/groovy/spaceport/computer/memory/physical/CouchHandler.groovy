/*
 * Wraps a CouchDB server's HTTP API for the rest of the program: database and document CRUD,
 * attachments, views, and a resumable changes feed. The constructor normalizes the address and
 * logs in through _session; each request method then calls ensureValidSession, which logs in again
 * with the stored credentials once the computed expiry passes, and sends the AuthSession cookie.
 * Documents fetched by getDoc go into a static cache keyed "id/database" that every instance
 * shares. getNewChanges tracks the last sequence per database in memory and also stores it as a
 * checkpoint document in the _spaceport database, so a later run can resume from there.
 */
package spaceport.computer.memory.physical

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.module.SimpleModule

import groovy.json.JsonBuilder
import groovy.json.JsonSlurper

import java.text.SimpleDateFormat
import java.util.concurrent.ConcurrentHashMap

import org.apache.http.HttpEntity
import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients
import org.apache.http.util.EntityUtils
import org.eclipse.jetty.util.URIUtil

import spaceport.Spaceport
import spaceport.bridge.Command
import spaceport.communications.http.HTTP
import spaceport.computer.memory.virtual.Cargo
import spaceport.computer.memory.virtual.CargoSerializer

/**
 * This class handles CouchDB operations.
 */
class CouchHandler {

    /**
     * Set up in the constructor with relaxed features and CargoSerializer registered for Cargo;
     * getView and getAll build their own default mapper instead.
     */
    private final ObjectMapper objectMapper

    CouchHandler(String address, String user, String pass) {
        objectMapper = new ObjectMapper()
        // Ignore unknown properties during deserialization
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        // Don't fail when serializing empty beans.
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
        SimpleModule module = new SimpleModule()
        module.addSerializer(Cargo.class, new CargoSerializer())
        objectMapper.registerModule(module)

        // Must run before authenticate, which builds the _session URL from this address.
        this.address = normalizeAddress(address)

        // Both values must be non-null to be used; otherwise the credentials come from the
        // manifest's memory cores -> main entry, and missing ones may be prompted for.
        if (user != null && pass != null) {
            authenticate(user, pass)
        } else {
            authenticate()
        }
    }

    CouchHandler(String address) {
        this(address, null, null)
    }

    /**
     * Always ends with "/" and has a protocol, so request URLs are built by plain concatenation,
     * e.g. address + database + "/" + id.
     */
    String address
    private String cookie
    private String storedUsername  // Store for re-authentication
    private String storedPassword  // Store for re-authentication
    /**
     * Zero until a login succeeds, so the first ensureValidSession call sees the session as
     * expired.
     */
    private long sessionExpiryTime = 0  // Timestamp when session expires (in milliseconds)
    /**
     * Last sequence seen per database name, kept only in memory; getNewChanges reads it before
     * falling back to the stored checkpoint.
     */
    private Map<String, String> sequenceTracker = [:]
    /**
     * Static, so the cached documents are shared by every CouchHandler instance; entries are only
     * added here, never removed or refreshed.
     */
    static cachedDocuments = new ConcurrentHashMap()

    /**
     * Normalizes the CouchDB address by:
     * - Adding http:// if no protocol is specified
     * - Adding trailing slash if not present
     * - Handling both HTTP and HTTPS protocols
     */
    private String normalizeAddress(String addr) {
        if (addr == null) {
            throw new IllegalArgumentException("Address cannot be null")
        }

        String normalized = addr

        // Add trailing slash if needed
        if (!normalized.endsWith("/")) {
            normalized = normalized + "/"
        }

        // Add protocol if missing
        if (!normalized.toLowerCase().startsWith("http://") && !normalized.toLowerCase().startsWith("https://")) {
            normalized = "http://" + normalized
        }

        return normalized
    }

    void authenticate() {
        authenticate(Spaceport.config.'memory cores'.main.username, Spaceport.config.'memory cores'.main.password)
    }

    /**
     * Authenticates the user with CouchDB and retrieves the authentication cookie.
     */
    void authenticate(String user, String pass) {
        // When the username is null or empty, or the password is falsy, and there is no terminal,
        // it gives up before touching the stored credentials or the cookie.
        if (!(user != null && user != "" && pass) && !Command.isInteractive()) {
            Command.error("CouchDB credentials are missing from the manifest (memory cores -> main -> username / password) " +
                "and there is no terminal to prompt for them.")
            return
        }
        // Only the missing values are prompted for, so a manifest username with no password asks
        // only for the password.
        if (!(user != null && user != "")) {
            user = Command.promptInput("Enter COUCHDB username: ")
        }
        if (!(pass && pass != "")) {
            pass = Command.promptPasswordInput("Enter password for COUCHDB user '" + user + "': ")
        }
        // Stored before the login request, so a later refresh retries these values even if this
        // attempt fails.
        this.storedUsername = user
        this.storedPassword = pass

        def url = URIUtil.encodePath(this.address + "_session")
        try {
            def response = HTTP.post(url, [
                headers: ['Content-Type': 'application/json'],
                body: new JsonBuilder([name: user, password: pass]).toString()
            ])
            // A failed login throws an exception with no message, which the catch below reports as
            // "Message: null".
            if (response.error) {
                throw new Exception()
            }

            // Capture the cookie and parse expiry
            // The Set-Cookie header may come as a list, find the AuthSession cookie
            def setCookieHeader = response.headers['Set-Cookie']
            // A single header value is used as is; with several Set-Cookie values, the first one
            // containing AuthSession is chosen.
            String cookieHeaderStr = setCookieHeader
            if (setCookieHeader instanceof List) {
                cookieHeaderStr = setCookieHeader.find { it.contains('AuthSession') }
            }
            // Takes the text between the first "=" and the next ";": "AuthSession=abc; Version=1;
            // Path=/" gives "abc". A missing header throws here and ends in the catch.
            this.cookie = cookieHeaderStr.split("=")[1].split(";")[0]

            if (!cookie) {
                throw new Exception("No AuthSession cookie from CouchDB. Invalid username or password?")
            }

            // Parse session expiry from Max-Age or Expires
            parseSessionExpiry(cookieHeaderStr)

            Command.debug("[GREEN]Successfully authenticated with CouchDB. Session expires at: " + new Date(sessionExpiryTime) + "[RESET]")
        } catch (Exception e) {
            Command.error("Failed to authenticate.")
            Command.error("Message: " + e.message)
        }
    }

    /**
     * Parse session expiry time from the Set-Cookie header
     * Looks for Max-Age or Expires attributes
     */
    private void parseSessionExpiry(String setCookieHeader) {
        // Sets sessionExpiryTime in every path: from Max-Age, else from Expires, else ten minutes
        // from now, and also ten minutes when parsing throws.
        try {
            // Try Max-Age first (in seconds)
            def maxAgeMatch = setCookieHeader =~ /Max-Age=(\d+)/
            if (maxAgeMatch) {
                // Max-Age=600 gives now + 600 * 1000 * 0.9 = now + 540000 ms, so the refresh
                // happens after nine of the ten minutes.
                long maxAge = Long.parseLong(maxAgeMatch[0][1] as String)
                // Set expiry to current time + maxAge * 0.9 (refresh at 90% of session lifetime)
                sessionExpiryTime = System.currentTimeMillis() + (long) (maxAge * 1000 * 0.9)
                return
            }

            // Try Expires attribute
            def expiresMatch = setCookieHeader =~ /Expires=([^;]+)/
            if (expiresMatch) {
                String expiresStr = (expiresMatch[0][1] as String).trim()
                // Parse the cookie date format
                def dateFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.ENGLISH)
                // The pattern expects the dashed form, e.g. "Wed, 01-Jan-2025 10:00:00 GMT"; a
                // date in another form throws, and the catch sets the ten-minute default.
                Date expiryDate = dateFormat.parse(expiresStr)
                // An expiry already in the past makes this negative, so the session counts as
                // expired on the next check.
                long timeUntilExpiry = expiryDate.time - System.currentTimeMillis()
                // Refresh at 90% of session lifetime
                sessionExpiryTime = System.currentTimeMillis() + (long) (timeUntilExpiry * 0.9)
                return
            }

            // Default: assume 10 minute session
            Command.debug("[YELLOW]Could not parse session expiry, defaulting to 10 minutes[RESET]")
            sessionExpiryTime = System.currentTimeMillis() + (10 * 60 * 1000)
        } catch (Exception e) {
            Command.debug("[YELLOW]Error parsing session expiry: " + e.message + ", defaulting to 10 minutes[RESET]")
            sessionExpiryTime = System.currentTimeMillis() + (10 * 60 * 1000)
        }
    }

    /**
     * Check if session is valid and refresh if needed
     */
    private boolean ensureValidSession() {
        // Refreshes only after the expiry time; until then it returns true without asking the
        // server whether the cookie is still accepted.
        if (System.currentTimeMillis() >= sessionExpiryTime) {
            Command.debug("[YELLOW]Session expired or about to expire, refreshing...[RESET]")
            if (storedUsername && storedPassword) {
                authenticate(storedUsername, storedPassword)
                // True only if a cookie is held after the login; because authenticate keeps the
                // old cookie on failure, an old cookie also counts here.
                return cookie != null
            } else {
                Command.error("Cannot refresh session: no stored credentials")
                return false
            }
        }
        return true
    }

    /**
     * Creates a new database with the specified ID.
     */
    Operation createDatabase(String id) {
        ensureValidSession()
        def url = URIUtil.encodePath(this.address + id)
        // A PUT on the database path creates it; CouchDB's JSON reply, including an error reply,
        // is mapped to an Operation.
        def returned = HTTP.put(url, [headers: ['Cookie': "AuthSession=" + cookie], body: new JsonBuilder([:]).toString()]).body
        return objectMapper.readValue(returned, Operation)
    }

    /**
     * Creates a new database with the specified ID if it does not already exist.
     */
    Operation createDatabaseIfNotExists(String id) {
        ensureValidSession()
        // Checked against the full _all_dbs list, so the PUT is sent only when the name is
        // missing.
        if (containsDatabase(id)) {
            return Operation.success("Database already exists, continuing.")
        }
        return createDatabase(id)
    }

    /**
     * Retrieves a list of all databases in the CouchDB instance.
     */
    List<String> getAllDatabases() {
        ensureValidSession()
        def returned = HTTP.get(this.address + "_all_dbs", [headers: ['Cookie': "AuthSession=" + cookie]]).body
        return new JsonSlurper().parseText(returned) as List
    }

    /**
     * Deletes a database with the specified ID.
     */
    Operation deleteDatabase(String id) {
        ensureValidSession()
        def url = URIUtil.encodePath(this.address + id)
        def returned = HTTP.delete(url, [headers: ['Cookie': "AuthSession=" + cookie]]).body
        return objectMapper.readValue(returned, Operation)
    }

    /**
     * Checks if a database with the specified ID exists.
     */
    boolean containsDatabase(String id) {
        ensureValidSession()
        def returned = HTTP.get(this.address + "_all_dbs", [headers: ['Cookie': "AuthSession=" + cookie]]).body
        // Fetches the whole _all_dbs list on every call and looks for an exact name match.
        return (new JsonSlurper().parseText(returned) as List).contains(id)
    }

    /**
     * Gets the changes feed from a database
     */
    Map getChanges(String database, Map parameters = [:]) {
        ensureValidSession()
        // Removes no_store, which only controls local checkpointing, so the remaining entries are
        // sent to CouchDB as query parameters.
        Map couchParams = parameters.findAll {
            it.key != "no_store"
        }
        def url = address + database + "/_changes"
        try {
            def response = HTTP.get(url, [headers: ['Cookie': "AuthSession=" + cookie], queryParams: couchParams]).body
            // Returns null when the request or the parsing fails; getNewChanges then leaves the
            // tracker and checkpoint unchanged.
            return new JsonSlurper().parseText(response) as Map
        } catch (Exception e) {
            Command.error("Failed to fetch changes for database: ${database}")
            e.printStackTrace()
            return null
        }
    }

    /**
     * Checks for new changes since the last checkpoint
     */
    Map getNewChanges(String database, Map parameters = [:]) {
        // The since value is taken from, in order: the caller's own entry, the in-memory tracker,
        // then the stored checkpoint, which is read even when no_store is set.
        boolean noStore = parameters.get("no_store", false)
        if (!parameters['since']) {
            if (sequenceTracker.containsKey(database)) {
                // Writes since into the caller's map, so the caller can read the value that was
                // used afterward.
                parameters['since'] = sequenceTracker[database]
            } else {
                parameters['since'] = accessCheckpoint(database)
            }
        }
        Map response = getChanges(database, parameters)
        // Both the tracker and the checkpoint advance only when the reply includes last_seq.
        if (response && response.last_seq) {
            String newSeq = response.last_seq
            sequenceTracker[database] = newSeq
            if (!noStore) accessCheckpoint(database, newSeq)
        }
        return response
    }

    /**
     * Persists or retrieves the last processed sequence in a dedicated database.
     * Falls back to the in-memory sequence when the checkpoint store is unreachable
     * (use { no_store: true } to opt out of persistence entirely).
     */
    private String accessCheckpoint(String database, String newSeq = null) {
        // For database "orders" the checkpoint is document "checkpoint_orders" in the _spaceport
        // database, which is created on first use.
        String docId = "checkpoint_${database}"
        String checkpointDb = "_spaceport"
        try {
            ensureValidSession()
            createDatabaseIfNotExists(checkpointDb)
            // ignoreCache is true, so the current revision is always fetched and the checkpoint
            // document never enters the shared cache.
            def checkDoc = getDoc(docId, checkpointDb, Map, true)
            if (newSeq) {
                if (checkDoc) {
                    checkDoc.last_seq = newSeq
                    updateDoc(checkDoc, checkpointDb)
                } else {
                    // No checkpoint document yet, write it directly
                    def body = [_id: docId, last_seq: newSeq, type: "checkpoint"]
                    // Writes the checkpoint directly with PUT; its reply is not checked.
                    HTTP.put(address + checkpointDb + "/" + docId, [headers: ['Cookie': "AuthSession=" + cookie], body: objectMapper.writeValueAsString(body)])
                }
                return newSeq
            }
            // Read mode: with no checkpoint document, or no last_seq in it, it returns "0", which
            // makes the next changes request start from the beginning.
            return checkDoc?.last_seq ?: "0"
        } catch (Exception e) {
            Command.debug("[YELLOW]Checkpoint fallback for ${database}: ${e.message}[RESET]")
            // Any failure in reading or writing falls back to the in-memory sequence, or "0" if
            // this database has none.
            return sequenceTracker[database] ?: "0"
        }
    }

    /**
     * Gets a document from a database by ID and casts it to the specified type.
     */
    <T> T getDoc(String id, String database, Class type, Object ignoreCache = false) {
        // Returns null without a request when the id or the database name is null.
        if (database == null || id == null) {
            return null
        }
        // Uses the cached entry unless it is a plain Document while another type was asked for: a
        // cached Document asked for as Map is fetched again, but a cached subclass is returned
        // even when Document is asked for.
        if (!ignoreCache && cachedDocuments.containsKey(id + "/" + database) &&
            !(cachedDocuments[id + "/" + database].getClass() != type && cachedDocuments[id + "/" + database].getClass() == Document)) {
            return (T) cachedDocuments[id + "/" + database]
        }
        ensureValidSession()
        try {
            def returned = HTTP.get(this.address + database + "/" + id, [headers: ['Cookie': "AuthSession=" + cookie,]]).body
            def doc = objectMapper.readValue(returned, type)
            // A reply with no _id, such as a not_found error body, comes back as null and is not
            // cached.
            if (doc._id == null) {
                return null
            }
            // The database name is written onto the result, so updateDoc and removeDoc can default
            // to it later.
            doc.database = database
            if (!ignoreCache) {
                cachedDocuments.put(id + "/" + database, doc)
                Command.debug("[MAGENTA]Added " + id + "/" + database + " to cache.[RESET]")
            }
            return (T) doc
        }
        catch (Exception e) {
            // Network and mapping errors are printed and come back as null, the same as a missing
            // document.
            e.printStackTrace()
            return null
        }
    }

    /**
     * Fetches one revision of a document with ?rev=, always from the server; it never reads or
     * fills the shared cache.
     */
    Document getDocRevision(String id, String database, Object rev) {
        if (database == null || id == null) {
            return null
        }
        ensureValidSession()
        try {
            // Checked after the session refresh, so a null rev can still start a new login.
            if (rev == null) {
                return null
            }
            def returned = HTTP.get(this.address + database + "/" + id,
            [headers: ['Cookie': "AuthSession=" + cookie,],
            queryParams: [rev: rev]]).body
            def doc = objectMapper.readValue(returned, Document)
            if (doc._id == null) {
                return null
            }
            doc.database = database
            return doc
        }
        catch (Exception e) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Gets an attachment from a document in the specified database.
     */
    Map getDocAttachment(String attachment, String id, String database, OutputStream output) {
        ensureValidSession()
        def url = URIUtil.encodePath(this.address + database + "/" + id + "/" + attachment)
        // Uses its own Apache HTTP client instead of HTTP, so the body can be streamed into the
        // caller's stream; the client and response are closed in the finally block.
        CloseableHttpClient httpClient = HttpClients.createDefault()
        HttpGet httpGet = new HttpGet(url)
        httpGet.setHeader("Cookie", "AuthSession=" + cookie)
        CloseableHttpResponse response = null
        def returned = [:]
        try {
            response = httpClient.execute(httpGet)
            int statusCode = response.getStatusLine().getStatusCode()
            HttpEntity entity = response.getEntity()
            // Only stream the body and report content metadata on a 2xx response
            if (statusCode >= 200 && statusCode < 300 && entity != null) {
                returned = [content_type: entity.getContentType()?.value,
                            content_length: entity.getContentLength(),
                            status: statusCode]
                entity.writeTo(output)
            } else {
                returned = [status: statusCode, error: true]
                Command.debug("Attachment fetch returned HTTP ${statusCode} for ${database}/${id}/${attachment}")
            }
            if (entity != null) {
                // Drains any body that was not streamed.
                EntityUtils.consume(entity)
            }
        }
        catch (Exception e) {
            returned = [error: true]
            e.printStackTrace()
        }
        finally {
            if (response != null) {
                try {
                    response.close()
                } catch (IOException e) {
                    e.printStackTrace()
                }
            }
            try {
                httpClient.close()
            } catch (IOException e) {
                e.printStackTrace()
            }
        }
        return returned
    }

    /**
     * Adds a new document to the specified database.
     */
    Operation addDoc(String id, String database) {
        ensureValidSession()
        def url = this.address + database + "/" + id
        // PUTs an empty JSON object, creating a document with only its id; if the id already
        // exists, the reply is CouchDB's conflict error mapped into the Operation.
        def returned = HTTP.put(url, [headers: ['Cookie': "AuthSession=" + cookie], body: new JsonBuilder([:]).toString()]).body
        return objectMapper.readValue(returned, Operation)
    }

    /**
     * Updates a document in the specified database.
     */
    Operation updateDoc(Object doc, String database = null) {
        ensureValidSession()
        // Set default database
        if (database == null) {
            // Defaults to the database name that getDoc wrote onto the document.
            database = doc.database
        }
        def url = this.address + database + "/" + doc._id

        // Properties to include in update
        def properties = ["_id", "_rev", "type", "fields", "states", "cargo", "updates", "_attachments"]
        if (doc.hasProperty("customProperties") && doc.customProperties instanceof List && doc.customProperties.size() > 0) {
            Command.debug("Added custom properties for update -> " + doc.customProperties)
            properties.addAll(doc.customProperties)
        }

        // Filter properties to only include specified fields; a Map's own keys count as its
        // properties, and its other entries go out as extra fields.
        Map filteredDoc = [:]
        properties.each { property ->
            (doc instanceof Map ? doc.containsKey(property) : doc.hasProperty(property)) ? (filteredDoc[property] = doc[property]) : null
        }
        // Extra fields are added only when their names are not already listed, so the listed
        // values win over additionalProperties entries with the same name.
        (doc instanceof Map ? doc : doc.additionalProperties).each { property, value ->
            if (!properties.contains(property)) {
                filteredDoc[property] = value
            }
        }
        try {
            def response = HTTP.put(url, [headers: ['Cookie': "AuthSession=" + cookie],
                body: objectMapper.writeValueAsString(filteredDoc)
            ]).body
            // The new revision is only in the returned Operation; the doc object and the cached
            // copy stay as they were.
            return objectMapper.readValue(response, Operation)
        } catch (Exception e) {
            Command.error("Failed to update document: " + e.message)
            e.printStackTrace()
            return null
        }
    }

    Operation removeDocAttachment(String doc, String database, String rev, String attachment) {
        ensureValidSession()
        def url = address + database + "/" + doc + "/" + attachment
        try {
            // The current rev must be passed; on success, the returned Operation carries the new
            // document revision.
            def returned = HTTP.delete(url, [headers: ['Cookie': "AuthSession=" + cookie], queryParams: [rev: rev]]).body
            return objectMapper.readValue(returned, Operation)
        } catch (Exception e) {
            Command.error("Failed to remove attachment: " + e.message)
            e.printStackTrace()
            return null
        }
    }

    /**
     * Removes a document from the specified database.
     */
    Operation removeDoc(Object doc, String database = null) {
        ensureValidSession()
        def returned
        if (database == null) {
            database = doc.database
        }
        def url = address + database + "/" + doc._id
        try {
            Command.debug("[RED]Removing document " + doc._id + " from database " + database + "[RESET]")
            // Deletes the revision held in doc._rev; if that revision is old, CouchDB replies with
            // a conflict error.
            returned = HTTP.delete(url, [headers: ['Cookie': "AuthSession=" + cookie], queryParams: [rev: doc._rev]]).body
        } catch (Exception e) {
            Command.error("Failed to remove document: " + e.message)
            e.printStackTrace()
            return null
        }
        // Mapping happens outside the try, so an unparsable reply throws to the caller instead of
        // coming back as null.
        Operation operation = objectMapper.readValue(returned, Operation)
        if (operation.ok == true) {
            // After a delete succeeds, doc._rev holds the tombstone revision from CouchDB.
            doc._rev = operation.rev
        }
        return operation
    }

    /**
     * Gets a view from a specified database and design document.
     */
    View getView(String document_id, String view_id, String database, Map parameters = [:]) {
        ensureValidSession()
        // Removes the "_design/" prefix, so "_design/users" and "users" request the same view.
        document_id = document_id?.replace("_design/", "")
        def returned = HTTP.get(this.address + database + "/_design/" + document_id + "/_view/" + view_id, [headers: ['Cookie': "AuthSession=" + cookie], queryParams: parameters]).body
        try {
            // A new default ObjectMapper is used, not the configured one, so the relaxed features
            // and CargoSerializer do not apply here.
            View view = new ObjectMapper().readValue(returned, View)
            view.database = database
            return view
        } catch (Exception e) {
            Command.error("Attempted to grab: " + this.address + database + "/_design/" + document_id + "/_view/" + view_id + "?" + parameters)
            // On a mapping failure, the requested path and the raw reply are logged and null is
            // returned.
            Command.error(returned)
            e.printStackTrace()
            return null
        }
    }

    View getAll(String database, Map parameters = [:]) {
        ensureValidSession()
        // Reads _all_docs with the parameters sent as query parameters; the reply goes into a View
        // tagged with the database name.
        def returned = HTTP.get(this.address + database + '/_all_docs', [headers: ['Cookie': "AuthSession=" + cookie], queryParams: parameters]).body
        try {
            View view = new ObjectMapper().readValue(returned, View)
            view.database = database
            return view
        } catch (Exception e) {
            // Any mapping failure returns null with nothing logged, unlike getView.
            return null
        }
    }
}
