// Stand-in for the driver SDK (not the real SDK): the base of the connection setting names.
package com.simba.dsi.utilities;

public class DSIPropertyKey {
}
