/*
 * The program's start: reads the manifest, a JSON file named by the first argument (manifest.json
 * by default), and opens the main memory core, the CouchHandler at the manifest's
 * memory cores -> main address, which logs in with that entry's username and password.
 */
package spaceport

import groovy.json.JsonSlurper

import spaceport.computer.memory.physical.CouchHandler

class Spaceport {

    static Map config

    /**
     * The CouchHandler that View, ViewDocument and their callers use.
     */
    static CouchHandler main_memory_core

    static void main(String[] args) {
        config = new JsonSlurper().parse(new File(args ? args[0] : 'manifest.json')) as Map
        main_memory_core = new CouchHandler(config.'memory cores'.main.address as String)
    }
}
