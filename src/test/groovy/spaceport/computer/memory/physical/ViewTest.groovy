/*
 * Integration tests for View and ViewDocument on a live CouchDB: start() seeds a per-run database
 * with two documents typed round and flat, and a map function keyed by type drives queries, row
 * mapping and the design-document lifecycle.
 */
package spaceport.computer.memory.physical

import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

import spaceport.Spaceport

class ViewTest {

    static String db = 'views_' + System.currentTimeMillis()
    /**
     * Emits each typed document once under its type; untyped ones are skipped.
     */
    static String byType = 'function(doc) { if (doc.type) emit(doc.type, 1) }'

    static class Row {
        String id
        String key
    }

    @BeforeAll
    static void start() {
        Spaceport.main(['manifest.json'] as String[])
        def couch = Spaceport.main_memory_core
        couch.createDatabase(db)
        [circle: 'round', square: 'flat'].each { id, type ->
            couch.addDoc(id, db)
            Document doc = couch.getDoc(id, db, Document, true)
            doc.type = type
            couch.updateDoc(doc)
        }
    }

    @Test
    void views() {
        ViewDocument.get('shapes', db).setView('by_type', byType)
        // Rows come sorted by key, and 'flat' sorts before 'round', hence square first.
        assert Spaceport.main_memory_core.getView('_design/shapes', 'by_type', db).rows*.id == ['square', 'circle']
        // Raw options pass the key JSON-encoded, quotes included, while getByKey takes plain
        // 'round'.
        assert View.get('shapes', 'by_type', db, [key: '"round"']).rows*.id == ['circle']
        assert View.get('shapes', 'by_type', db).documents*.type == ['flat', 'round']
        assert View.getWithDocuments('shapes', 'by_type', db).rows*.doc*._id == ['square', 'circle']
        def byKey = View.getByKey('shapes', 'by_type', db, 'round')
        assert byKey.documents*._id == ['circle']
        assert byKey.rowsAs(Row)*.key == ['round']

        def all = Spaceport.main_memory_core.getAll(db, [include_docs: true, limit: 3])
        assert all.rows.find { it.id == 'circle' }.doc.type == 'round'
        // Three rows: the two shapes plus the _design/shapes document that views() created.
        assert Spaceport.main_memory_core.getAll(db).total_rows == 3
    }

    @Test
    void designDocuments() {
        assert ViewDocument.getIfExists('tools', db) == null
        ViewDocument doc = ViewDocument.get('tools', db)
        // get creates the missing design document; later lookups return that same instance.
        assert ViewDocument.exists('tools', db) && ViewDocument.getIfExists('tools', db).is(doc)

        String firstRev = doc.setView('by_type', byType)._rev
        // Revision 2 shows get saved the document once and setView saved it again.
        assert doc.containsView('by_type') && firstRev.startsWith('2-')
        // An unchanged function keeps the revision; a changed one saves anew.
        assert doc.setViewIfNeeded('by_type', byType)._rev == firstRev
        assert doc.setViewIfNeeded('by_type', 'function(doc) { emit(doc._id, 1) }')._rev != firstRev
        assert doc.getView('by_type').rows.size() == 2
        assert doc.setView('count', byType, '_count', false).save().wasSuccessful()
        assert Spaceport.main_memory_core.getDoc('_design/tools', db, Map, true).views.count.reduce == '_count'

        assert doc.remove().wasSuccessful()
        assert Spaceport.main_memory_core.getDoc('_design/tools', db, Map, true) == null
    }
}
