/*
 * Runs the SFL command-line entry points on temporary files or on text fed through stdin, and
 * compares everything they print. The pipeline test splits Main's output at its section headers
 * and checks the preprocessed source, one node of the AST dump and the unparsed text. Each other
 * test calls one preprocessing stage's main through runMain, which resets the shared line counter
 * first.
 */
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
    // The pattern expects exactly two parts, so output with no AST header, or with two of them,
    // fails with a MatchError.
    val Array(source, rest) = out.split("=== AST ===\n")
    // The %d line becomes an empty line and the %i line is replaced by the included file's lines.
    // MAINW becomes 4, and the erased comment leaves its leading space after the brace.
    assertEquals("\ndeclare sub {\n  input x<4>;\n}\nmodule top { \n  reg r<4>;\n}\n\n", source)
    assertTrue(rest.contains("(ElementDef reg\n         ((Terminal (Id r)\n                    (IntConst 4))))"))
    assertTrue(rest.endsWith(
      "=== Unparse ===\ndeclare sub {\n  input x<4>;\n}\nmodule top {\n  reg r<4>;\n}\n\n---\n"))
  }

  /**
   * LineParser.lineNum is a field that persists across calls, so it is reset here to keep one
   * test's count out of the next test.
   */
  def runMain(main: Array[String] => Unit, stdin: String): String = {
    LineParser.lineNum = 0
    TestIO.withStdin(stdin)(TestIO.output(main(Array())))
  }

  @Test def commentEraserPrintsLinesThenErasedLines(): Unit = {
    assertEquals("[3.1] parsed: List(Line(1,a /* x */ b), Line(2,c))\nLine(1,a  b)\nLine(2,c)\n",
      runMain(CommentEraser.main, "a /* x */ b\nc\n"))
  }

  @Test def includePrintsLinesThenSplicedLines(): Unit = {
    val inc = TestIO.file("declare s { input x; }\n", ".sfl")
    val out = runMain(Include.main, "top\n%i \"" + inc + "\"\nend\n")
    // Include.main first prints its parsed lines, so the first output line is dropped and only the
    // spliced result is compared.
    assertEquals("top\ndeclare s { input x; }\nend\n", out.substring(out.indexOf('\n') + 1))
  }

  @Test def macroPrintsLinesThenExpandedLines(): Unit = {
    assertEquals("[3.1] parsed: List(Line(1,%d N 8), Line(2,y<N>;))\n\ny<8>;\n",
      runMain(Macro.main, "%d N 8\ny<N>;\n"))
  }
}
