/*
 * Runs the radio screen tests on Radio266767, titled Radio Stations.
 */
package com.mivorio.dev127586.app1066667;

public class Radio266767Test extends RadioScreenTest<Radio266767> {
    public Radio266767Test() {
        super(Radio266767.class, "Radio Stations");
    }
}
