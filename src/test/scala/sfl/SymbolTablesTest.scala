/*
 * Registers one symbol of each kind in a SymbolTable and checks the typed lookups. It then checks
 * the fallback each lookup returns for a name that is missing or of another kind.
 */
package sfl

import org.junit.Assert._
import org.junit.Test
import testing.TestIO
import SymbolTables._

class SymbolTablesTest {
  val adder = STModule("adder", List(MPort("input", "a", 4), MPort("output", "s", 5)), List(MArgs("run", List("a"))))

  /**
   * Each call builds a fresh table, so no test sees another test's registrations.
   */
  def table(): SymbolTable = {
    val t = new SymbolTable
    t.reg("adder", adder)
    t.reg("u1", STInstance("u1", adder))
    t.reg("r", STReg("r", 8, STRegWS))
    t.reg("n", STNet("n", 3))
    t.reg("m", STMem("m", 16, 256))
    t.reg("pipe", STStage("pipe"))
    t
  }

  @Test def registeredSymbolsAnswerTheirLookups(): Unit = {
    val t = table()
    assertEquals(Some(STStage("pipe")), t.lookup("pipe"))
    assertEquals(adder, t.getSTModule("adder"))
    assertEquals(List(8, 3, 16), List("r", "n", "m").map(t.getWidth))
    assertEquals(5, t.getPortWidth("adder", "s"))
    // Through the instance u1, the port width resolves to the width given in its module adder.
    assertEquals(4, t.getPortWidth("u1", "a"))
    assertEquals(256, t.getMemSize("m"))
    assertEquals(STRegWS, t.getRegType("r"))
  }

  @Test def unknownNamesFallBack(): Unit = {
    val t = table()
    var regType: STRegType = null
    // On a symbol that is not a register, getRegType prints an error and returns STReg.
    assertEquals("*** Error: getRegType: n not registered\n", TestIO.output { regType = t.getRegType("n") })
    assertEquals(STReg, regType)
    // getWidth gives 0 for a stage and for an unknown name, and getPortWidth gives 1 for an
    // unknown port. getMemSize gives 0 for a register, and getSTModule gives null for an instance.
    assertEquals(List(0, 0), List("pipe", "nosuch").map(t.getWidth))
    assertEquals(1, t.getPortWidth("u1", "nosuch"))
    assertEquals(0, t.getMemSize("r"))
    assertNull(t.getSTModule("u1"))
  }
}
