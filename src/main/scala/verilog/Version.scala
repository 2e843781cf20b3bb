/*
 * Prints a welcome banner with the parser's name and version, once per run.
 */
package verilog;

object Version {
    final val NAME = "Simple Verilog Parser"
    final val VERSION = "0.1.0"
    final val DATE = "2014-11-17"

    /**
     * Set after the first print call, so later calls print nothing.
     */
    var donePrintVersion = false
    def print = {
        if( !donePrintVersion ) {
           printVersion
        }
        donePrintVersion = true
    }

    private def printVersion = {
        println("Welcome to " + NAME + " version " + VERSION + " ("+DATE+")" )
        println("Designed by Jane Doe, Sample Institute.")
    }
}
