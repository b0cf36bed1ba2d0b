/*
 * A CouchDB document as getDoc, View.getDocuments, updateDoc and removeDoc read and write it: the
 * listed fields, the cargo, attachment stubs, and every other field kept in additionalProperties.
 * Subclasses name their own saved properties in customProperties. Jackson skips the database name.
 */
package spaceport.computer.memory.physical

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore

import spaceport.computer.memory.virtual.Cargo

class Document {

	@JsonIgnore
	transient String database

	def _id
	def _rev
	def type
	def fields = [:]
	def states = [:]
	Cargo cargo = new Cargo()
	def updates = [:]
	def _attachments
	private Map<String, Object> additionalProperties = [:]
	def customProperties = []

	@JsonAnySetter
	void addAdditionalProperty(String key, Object value) { additionalProperties.put(key, value) }

	@JsonAnyGetter
	Map<String, Object> getAdditionalProperties() { additionalProperties }

}
