/*
 * Runs the radio screen tests on Radio266768, titled More Radio Stations.
 */
package com.mivorio.dev127586.app1066667;

public class Radio266768Test extends RadioScreenTest<Radio266768> {
    public Radio266768Test() {
        super(Radio266768.class, "More Radio Stations");
    }
}
