/*
 * A document's cargo: a map of free-form contents. Jackson reads a JSON object into it, and
 * CargoSerializer writes it back as the same object.
 */
package spaceport.computer.memory.virtual

import com.fasterxml.jackson.annotation.JsonCreator

class Cargo {

    Map map = [:]

    Cargo() {}

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    Cargo(Map map) {
        this.map = map
    }
}
