/*
 * Holds the result of querying a database view: the rows list, total_rows and offset. Each static
 * factory only chooses query parameters and hands them to Spaceport.main_memory_core.getView,
 * which builds and returns the View. After that, rowsAs maps each raw row onto a caller-supplied
 * class, and getDocuments turns rows into Document objects. It uses the document embedded in a row
 * when present and otherwise fetches it by the row's id from the database field.
 */
package spaceport.computer.memory.physical

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

import groovy.json.JsonBuilder
import groovy.json.JsonOutput

import spaceport.Spaceport

class View {

    /**
     * Left out of Jackson serialization; getDocuments passes it to getDoc when a row has no
     * embedded document.
     */
    @JsonIgnore
    def database

    List rows
    Integer total_rows
    Integer offset

    /**
     * Returns the View with the given id and design doc from the passed database with no parameters specified.
     * @param document_id The name of the design document that contains the given View.
     * @param view_id The name of the View.
     * @param database The database that contains the given design document which in turn contains the given View.
     * @return The View.
     */
    public static View get(String document_id, String view_id, String database) {
        Spaceport.main_memory_core.getView(document_id, view_id, database)
    }

    /**
     * Returns the View with the given id and design doc from the passed database with parameters to include docs.
     * @param document_id The name of the design document that contains the given View.
     * @param view_id The name of the View.
     * @param database The database that contains the given design document which in turn contains the given View.
     * @return The View.
     */
    public static View getWithDocuments(String document_id, String view_id, String database) {
        // include_docs asks for each row's document to come back inline, so getDocuments can avoid
        // a separate fetch per row.
        Spaceport.main_memory_core.getView(document_id, view_id, database, [include_docs: true ])
    }

    /**
     * Returns the View with the given id and design doc from the passed database with specified query parameters.
     * @param document_id The name of the design document that contains the given View.
     * @param view_id The name of the View.
     * @param database The database that contains the given design document which in turn contains the given View.
     * @param parameters Query parameters to pass to the Spaceport.main_memory_core.
     * @return The View.
     */
    public static View get(String document_id, String view_id, String database, Map parameters) {
        Spaceport.main_memory_core.getView(document_id, view_id, database, parameters)
    }
    
    /**
     * Returns the View with the given id and design doc from the given database by only returning data whose key matches the passed key.
     * @param document_id The name of the design document that contains the given View.
     * @param view_id The name of the View.
     * @param database The database that contains the given design document which in turn contains the given View.
     * @param key The looked for key within the view.
     * @param includeDocs If the returned view should include docs, otherwise it should not.
     * @return The View.
     */
    public static View getByKey(String document_id, String view_id, String database, def key, boolean includeDocs = true) { 
        // The key is JSON-encoded before querying, so the string abc is sent as "abc" with quotes
        // and the list [1, 2] as [1,2], matching keys as JSON values.
        def parameters = [
            key: (JsonOutput.toJson(key))

        ]
        
        // includeDocs defaults to true, so getByKey embeds documents unless the caller opts out.
        if (includeDocs)
            parameters.include_docs = true

        Spaceport.main_memory_core.getView(document_id, view_id, database, parameters)
    }
    
    /**
     * Converts each row of this View into the given type, ignoring unknown properties.
     * @param rowType The type to convert each row into.
     * @return The converted rows, or null if there are no rows.
     */
    public <T> List<T> rowsAs(Class<T> rowType) {
        // Null rows return null rather than an empty list; an empty rows list gives an empty
        // result.
        if (rows == null)
            return null

        ObjectMapper mapper = new ObjectMapper()
        // Ignoring unknown properties lets rowType declare only the row fields it needs without
        // conversion throwing on the rest.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        
        rows.collect { row -> mapper.convertValue(row, rowType) }
    }
    
    /**
     * Returns a list of documents contained within this View. If a row does not contain a document it will be
     * downloaded. If a document cannot be downloaded it will be null. Assertions should be made around the type
     * of the list being sent back.
     * @return The documents, or null if a contained document could not be read.
     */
    public List<Document> getDocuments() {
        List docs = new ArrayList()
        for (entry in rows) {
            def returned = entry['doc']

            // Rows without an embedded doc are fetched by id, and whatever getDoc returns is
            // added, including null.
            if (returned == null) {
                docs.add(
                        Spaceport.main_memory_core.getDoc(entry['id'], database, Document)
                )

                continue
            }

            ObjectMapper objectMapper = new ObjectMapper()
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

            try {
                // The embedded doc map is written to JSON text and read back, so Jackson can build
                // a Document from it.
                def doc = objectMapper.readValue(new JsonBuilder(returned).toPrettyString(), Document)

                // Parsed documents lacking an _id are dropped, so the returned list can be shorter
                // than rows.
                if (doc._id == null)
                    continue

                docs.add(doc)
            } catch (Exception e) {
                e.printStackTrace()
                // A failure on any single row discards every document gathered so far and makes
                // the whole method return null.
                return null
            }
        }
        
        docs
    }

}
