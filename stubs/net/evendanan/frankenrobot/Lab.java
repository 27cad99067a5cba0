/*
 * Stand-in for the FrankenRobot library (net.evendanan.frankenrobot), written for this app from
 * its callers. Lab builds a FrankenRobot from a string-array resource of
 * "<interface class>=<implementation class>" items.
 */
package net.evendanan.frankenrobot;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class Lab {

    private Lab() {
    }

    public static FrankenRobot build(Context context, int interfacesMappingArrayRes) {
        Map<String, String> mapping = new HashMap<String, String>();
        for (String item : context.getResources().getStringArray(interfacesMappingArrayRes)) {
            int eq = item.indexOf('=');
            mapping.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
        }
        return new FrankenRobot(mapping);
    }
}
