/*
 * Integration tests for CouchHandler against a live CouchDB named in manifest.json; start() runs
 * Spaceport.main once and creates a per-run database that all tests share and none deletes. The @
 * operator reads the handler's private cookie and sessionExpiryTime to check login, renewal and
 * expiry parsing, before databases, documents, attachments and the changes feed.
 */
package spaceport.computer.memory.physical

import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

import spaceport.Spaceport
import spaceport.communications.http.HTTP
import spaceport.computer.memory.virtual.Cargo

class CouchHandlerTest {

    static CouchHandler couch
    /**
     * The millisecond suffix gives each run a fresh database, avoiding clashes with earlier runs.
     */
    static String db = 'handler_' + System.currentTimeMillis()

    static class Tagged extends Document {
        def label
        // Listing label here is what gets it saved by updateDoc.
        Tagged() { customProperties = ['label'] }
    }

    @BeforeAll
    static void start() {
        Spaceport.main(['manifest.json'] as String[])
        couch = Spaceport.main_memory_core
        couch.createDatabase(db)
    }

    @Test
    void startLogsInAndAWrongPasswordGetsNoSession() {
        def session = HTTP.get(couch.address + '_session', [headers: ['Cookie': 'AuthSession=' + couch.@cookie]]).body
        assert session.contains('"name":"admin"')
        assert new CouchHandler(couch.address, 'admin', 'wrong').@cookie == null
    }

    @Test
    void anExpiredSessionIsRenewedByTheNextCall() {
        // A stale cookie and zero expiry make the session look expired, so containsDatabase has to
        // log in again first.
        couch.@cookie = 'stale'
        couch.@sessionExpiryTime = 0
        assert couch.containsDatabase(db)
        assert couch.@cookie != 'stale'
        assert couch.@sessionExpiryTime > System.currentTimeMillis()
    }

    @Test
    void sessionExpiryComesFromMaxAgeOrExpiresOrTenMinutes() {
        def handler = new CouchHandler(couch.address)
        long now = System.currentTimeMillis()
        handler.parseSessionExpiry('AuthSession=a; Max-Age=600; Path=/')
        // Max-Age=600 would be 600000 ms, but the expected expiry is now + 540000, a minute early;
        // 5000 ms absorbs timing slack.
        assert Math.abs(handler.@sessionExpiryTime - (now + 540000)) < 5000
        handler.parseSessionExpiry('AuthSession=a; Expires=Wed, 01-Jan-2020 10:00:00 GMT')
        assert handler.@sessionExpiryTime < now
        handler.parseSessionExpiry('AuthSession=a; Path=/')
        // With neither attribute the expiry defaults to 600000 ms, ten minutes.
        assert Math.abs(handler.@sessionExpiryTime - (now + 600000)) < 5000
    }

    @Test
    void databases() {
        String name = db + '_extra'
        assert couch.createDatabase(name).wasSuccessful()
        def again = couch.createDatabase(name)
        // Re-creating an existing database fails with CouchDB's file_exists error.
        assert !again.wasSuccessful() && again.error == 'file_exists'
        assert couch.createDatabaseIfNotExists(name).reason == 'Database already exists, continuing.'
        assert couch.allDatabases.contains(name) && couch.containsDatabase(name)
        assert couch.deleteDatabase(name).wasSuccessful()
        assert !couch.containsDatabase(name)
    }

    @Test
    void documents() {
        def added = couch.addDoc('box', db)
        assert added.wasSuccessful()
        Document doc = couch.getDoc('box', db, Document)
        // The database field is not stored in the JSON, so getDoc fills it in.
        assert doc._rev == added.rev && doc.database == db
        assert couch.getDoc('box', db, Map) instanceof Map
        assert couch.getDoc('nothing', db, Document) == null

        doc.fields = [size: 3]
        doc.cargo = new Cargo([color: 'red'])
        doc.addAdditionalProperty('extra', 5)
        def first = couch.updateDoc(doc)
        assert first.wasSuccessful()
        Tagged tagged = couch.getDoc('box', db, Tagged, true)
        assert tagged.cargo.map == [color: 'red']
        tagged.label = 'fragile'
        def second = couch.updateDoc(tagged)
        assert second.wasSuccessful()

        Map stored = couch.getDoc('box', db, Map, true)
        assert stored.fields == [size: 3] && stored.cargo == [color: 'red'] && stored.extra == 5 && stored.label == 'fragile'
        // The first revision had extra but not label; fields and cargo are declared properties, so
        // only extra is additional.
        assert couch.getDocRevision('box', db, first.rev).additionalProperties == [extra: 5]

        tagged._rev = first.rev
        // A superseded rev is refused; with the current one removal succeeds and _rev becomes the
        // deletion's rev.
        assert !couch.removeDoc(tagged).wasSuccessful()
        tagged._rev = second.rev
        def removed = couch.removeDoc(tagged)
        assert removed.wasSuccessful() && tagged._rev == removed.rev
        assert couch.getDoc('box', db, Document, true) == null
    }

    @Test
    void attachments() {
        couch.addDoc('letter', db)
        Document doc = couch.getDoc('letter', db, Document, true)
        doc._attachments = ['note.txt': [content_type: 'text/plain', data: 'hello'.bytes.encodeBase64().toString()]]
        def saved = couch.updateDoc(doc)

        def out = new ByteArrayOutputStream()
        def found = couch.getDocAttachment('note.txt', 'letter', db, out)
        // content_length 5 is the byte count of 'hello', decoded from the inline base64.
        assert found.content_type.startsWith('text/plain') && found.content_length == 5 && out.toString() == 'hello'
        assert couch.getDocAttachment('none.txt', 'letter', db, new ByteArrayOutputStream()) == [status: 404, error: true]

        // Removing an attachment needs the rev updateDoc returned.
        assert couch.removeDocAttachment('letter', db, saved.rev as String, 'note.txt').wasSuccessful()
        assert couch.getDocAttachment('note.txt', 'letter', db, new ByteArrayOutputStream()).error
    }

    @Test
    void newChangesResumeFromTheStoredCheckpoint() {
        String feed = db + '_feed'
        couch.createDatabase(feed)
        couch.addDoc('one', feed)
        // getNewChanges with no checkpoint yet starts from the beginning, like getChanges; the
        // next call returns only 'two'.
        assert couch.getChanges(feed).results*.id == ['one']
        assert couch.getNewChanges(feed).results*.id == ['one']
        couch.addDoc('two', feed)
        assert couch.getNewChanges(feed).results*.id == ['two']

        couch.addDoc('three', feed)
        // A new handler also resumes after 'two', so the checkpoint outlives the handler instance.
        assert new CouchHandler(couch.address).getNewChanges(feed).results*.id == ['three']
    }
}
