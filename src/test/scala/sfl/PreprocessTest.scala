/*
 * Calls each preprocessing stage directly on lists of numbered Line values: comment erasure, %i
 * file splicing and %d macro expansion. It checks the lines each stage returns, and for Include
 * also what it prints.
 */
package sfl

import org.junit.Assert._
import org.junit.Test
import testing.TestIO

class PreprocessTest {
  /**
   * Numbers the texts from 1, as the stages expect.
   */
  def lines(texts: String*): List[Line] = texts.toList.zipWithIndex.map { case (t, i) => Line(i + 1, t) }

  @Test def commentEraserCarriesACommentAcrossLines(): Unit = {
    assertEquals(lines("a ", "", " e", "f  h", "g", "i  k  m"),
      CommentEraser.eraseComment(lines("a /* b", "c", "d */ e", "f /* g */ h", "g", "i /* j */ k /* l */ m")))
  }

  @Test def includeSplicesQuotedSkipsAngledAndReportsMissing(): Unit = {
    val inc = TestIO.file("/* header */\n%i <more.h>\nreg r;\n", ".sfl")
    var result: List[Line] = Nil
    LineParser.lineNum = 0
    val out = TestIO.output {
      result = Include.handleLines(lines("top", "%i \"" + inc + "\"", "%i <lib.h>", "%i \"nosuch.sfl\"",
        "%i \"my-file.sfl\"", "end"))
    }
    assertEquals("*** error: 4: nosuch.sfl: No such file or directory\n*** error: 5: %i \"my-file.sfl\"\n", out)
    assertEquals(List(Line(1, "top"), Line(1, ""), Line(3, "reg r;"), Line(6, "end")), result)
  }

  @Test def macroExpandsWholeIdentifiersOnLaterLinesOnly(): Unit = {
    // A definition applies only to later lines, and each %d line becomes empty. Only whole
    // identifiers are replaced, so WW and W_1 stay as they are. FLAG has no value and expands to
    // nothing, which leaves two spaces in "x =  8;".
    assertEquals(lines("x = W;", "", "x = 8 + WW + W_1 + 8;", "", "x =  8;"),
      new Macro().handleLines(lines("x = W;", "%d W 8", "x = W + WW + W_1 + W;", "%d FLAG", "x = FLAG W;")))
  }
}
