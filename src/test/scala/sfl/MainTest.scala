package sfl

import org.junit.Assert._
import testing.TestIO
import org.junit.Test

class MainTest {
  @Test def pipelinePreprocessesParsesAndUnparses(): Unit = {
    val inc = TestIO.file("declare sub {\n  input x<MAINW>;\n}\n", ".sfl")
    val src = TestIO.file(
      "%d MAINW 4\n%i \"" + inc + "\"\nmodule top { /* regs */\n  reg r<MAINW>;\n}\n", ".sfl")
    val out = TestIO.output(Main.main(Array(src)))
    val Array(source, rest) = out.split("=== AST ===\n")
    assertEquals("\ndeclare sub {\n  input x<4>;\n}\nmodule top { \n  reg r<4>;\n}\n\n", source)
    assertTrue(rest.contains("(ElementDef reg\n         ((Terminal (Id r)\n                    (IntConst 4))))"))
    assertTrue(rest.endsWith(
      "=== Unparse ===\ndeclare sub {\n  input x<4>;\n}\nmodule top {\n  reg r<4>;\n}\n\n---\n"))
  }
}
