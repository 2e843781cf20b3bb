/*
 * Round-trip tests for SFLUnparser: the source is parsed with SFLParser, printed, checked for
 * chosen lines, and parsed again. The trees from both parses must be equal.
 */
package sfl

import org.junit.Assert._
import org.junit.Test
import SFLASTs._

class UnparserTest {
  def parse(src: String): List[AST] = new SFLParser().parse(src).get
  def unparse(asts: List[AST]): String = new SFLUnparser().unparse(asts)

  @Test def memoryDeclarationPrintsKindAndSemicolonOnce(): Unit = {
    // Both memories share one mem keyword and one semicolon, and the width follows only b.
    val out = unparse(parse("module m { mem a[4], b[2]<8>; }"))
    assertEquals("module m {\n  mem a[4], b[2]<8>;\n}\n", out)
    assertEquals(parse("module m { mem a[4], b[2]<8>; }"), parse(out))
  }

  @Test def unparsedExpressionsParseBackToTheSameTree(): Unit = {
    val src = """module m {
                |  instrin run;
                |  instruct run par {
                |    s = (0b0 || a) + (0b0 || b);
                |    t = a + (b || c);
                |    c = (a + b)<3:0>;
                |    d = (a<3:1>)<0>;
                |    e = 4 # (a @ b);
                |  }
                |}""".stripMargin
    val out = unparse(parse(src))
    // The parentheses around the left || operand are kept and those around the right one are
    // dropped. The final equality requires that shorter text to parse back to the same tree.
    assertTrue(out, out.contains("s = (0b0 || a) + 0b0 || b;\n"))
    assertTrue(out, out.contains("t = a + b || c;\n"))
    // A bit extract keeps parentheses around its operand, whether that operand is a sum or already
    // an extract.
    assertTrue(out, out.contains("c = (a + b)<3:0>;\n"))
    assertTrue(out, out.contains("d = (a<3:1>)<0>;\n"))
    assertEquals(parse(src), parse(out))
  }

  @Test def unaryOperandOfBitExtractKeepsItsParentheses(): Unit = {
    val src = "module m { instrin run; instruct run par { o = (/|a)<0>; p = /|a<0>; } }"
    val out = unparse(parse(src))
    // (/|a)<0> and /|a<0> are different trees, so only the first is printed with parentheses.
    assertTrue(out, out.contains("o = (/|a)<0>;\n    p = /|a<0>;\n"))
    assertEquals(parse(src), parse(out))
  }

  @Test def unparsedDesignParsesBackToTheSameTree(): Unit = {
    val asts = parse(ParserTest.design)
    val out = unparse(asts)
    // The nested stage body is indented two spaces deeper than the module body. The printed design
    // must also be read the same way by NewSFLParser.
    assertTrue(out, out.contains("  stage pipe {\n    state_name st1, st2;\n"))
    assertEquals(asts, parse(out))
    assertEquals(Right(asts), new NewSFLParser().parse(out))
  }
}
