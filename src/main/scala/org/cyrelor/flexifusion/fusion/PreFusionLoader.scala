/*
 * Declares an empty singleton object with no members or behavior.
 */
package org.cyrelor.flexifusion.fusion

object PreFusionLoader {

}
