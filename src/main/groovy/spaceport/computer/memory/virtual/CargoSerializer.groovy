/*
 * Writes a Cargo as the JSON object of its contents.
 */
package spaceport.computer.memory.virtual

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.std.StdSerializer

class CargoSerializer extends StdSerializer<Cargo> {

    CargoSerializer() {
        super(Cargo)
    }

    @Override
    void serialize(Cargo cargo, JsonGenerator generator, SerializerProvider provider) {
        provider.defaultSerializeValue(cargo.map, generator)
    }
}
