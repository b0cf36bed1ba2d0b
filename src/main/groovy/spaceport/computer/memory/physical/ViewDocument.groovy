/*
 * Wraps a design document, stored under a '_design/' id, that holds named map/reduce view
 * definitions in the views map. The static lookups fetch it through Spaceport.main_memory_core and
 * set the database name, which save, remove and getView all use afterwards. The mutators change
 * views in memory and persist through save, which stores the returned revision in _rev. Jackson
 * skips the database field and keeps unknown fields through the two any-getter/setter methods.
 */
package spaceport.computer.memory.physical

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper

import spaceport.Spaceport

class ViewDocument {

	@JsonIgnore
	transient String database
	
	def _id
	def _rev
	private Map<String, Object> additionalProperties = [:]
	def customProperties = ['language', 'views']
	
	def language = 'javascript'
	
	def views = [:]
	
	/**
	 * Creates an empty design document when none exists, then fetches it again; this can still
	 * return null if the second fetch finds nothing.
	 */
	static ViewDocument get(String id, String database) {
		ViewDocument doc = Spaceport.main_memory_core.getDoc('_design/' + id, database, ViewDocument.class)
		if (doc == null) {
			Spaceport.main_memory_core.addDoc('_design/' + id, database)
			doc = Spaceport.main_memory_core.getDoc('_design/' + id, database, ViewDocument.class)
		}
		if (doc != null)
			doc.database = database
		return doc
	}
	
	static ViewDocument getIfExists(String id, String database) {
		ViewDocument doc = Spaceport.main_memory_core.getDoc('_design/' + id, database, ViewDocument.class)
		if (doc != null)
			doc.database = database
		return doc
	}
	
	static boolean exists(String id, String database) {
		return (Spaceport.main_memory_core.getDoc('_design/' + id, database, ViewDocument.class) != null)
	}
	
	View getView(String id) { return View.get(_id as String, id, database) }
			
	ViewDocument setView(String id, def map, def reduce = null, boolean save = true) {
		if (views.containsKey(id) == false)
			views[id] = [:]
		def view = views[id]
		view['map'] = map
		// Passing no reduce deletes any reduce left over from an earlier definition.
		if (reduce != null)
			view['reduce'] = reduce
		else
			view.remove('reduce')
		
		if (save)
			this.save()
		
		return this
	}
	
	/**
	 * Saves only when the view is new, its map changed, or a reduce was present; any reduce is
	 * always removed.
	 */
	ViewDocument setViewIfNeeded(String id, def map) {
		def needsSaved = false
		if (views.containsKey(id) == false) {
			views[id] = [:]
			needsSaved = true
		}
		def view = views[id]
		if (view['map'] == null || view['map'] != map) {
			view['map'] = map
			needsSaved = true
		}
		if (view['reduce'] != null) {
			view.remove('reduce')
			needsSaved = true
		}
		
		if (needsSaved)
			save()
			
		return this
	}
	
	boolean containsView(String id) {
		views.containsKey(id)
	}
	
	/**
	 * Storing the new revision lets the next update carry the latest _rev.
	 */
	synchronized Operation save() {
		def update = Spaceport.main_memory_core.updateDoc(this, database)
		_rev = update.rev
		return update
	}
	
	Operation remove() {
		Spaceport.main_memory_core.removeDoc(this, database)
	}
	
	@Override
	String toString() {
		ObjectMapper mapper = new ObjectMapper()
		try {
			return mapper.writeValueAsString(this)
		} catch (Exception e) {
			e.printStackTrace()
		}
		return null
	}
	
	@JsonAnySetter
	void addAdditionalProperty(String key, Object value) { additionalProperties.put(key, value) }
	
	@JsonAnyGetter
	Map<String, Object> getAdditionalProperties() { additionalProperties }
	
}
