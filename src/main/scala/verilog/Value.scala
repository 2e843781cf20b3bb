/*
 * A value reports its integer form through intValue, and IntConst returns its stored n.
 */
package verilog;

/* ----------------------------------------------------------------------
 *                      values 
 * --------------------------------------------------------------------*/

trait Value {
   def intValue() : Int;
}

case class IntConst(n: Int) extends Value {
   def intValue() = n;
}
