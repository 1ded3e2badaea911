/*
 * Runs the radio screen tests on Radio266770, titled Radio Favourites.
 */
package com.mivorio.dev127586.app1066667;

public class Radio266770Test extends RadioScreenTest<Radio266770> {
    public Radio266770Test() {
        super(Radio266770.class, "Radio Favourites");
    }
}
