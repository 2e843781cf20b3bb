/*
 * Tests NewVerilogParser, which returns an Either, and VerilogParser, whose result is read with
 * .get. Each reads a StringReader, and Unparser prints the trees, starting each module on a new
 * line. The tests cover statements, declarations, operator precedence and associativity, and
 * minimal parentheses in the output. They also cover CommentSkipReader, which blanks comments
 * before parsing, including comments that straddle read blocks.
 */
package verilog

import java.io.StringReader
import org.junit.Assert._
import org.junit.Test
import testing.TestIO
import ASTs._

class ParserTest {
  /**
   * Left holds the error message. Calling .right.get on a Left throws, so any parse error fails
   * the test that uses it.
   */
  def parseNew(src: String): Either[String, List[AST]] = new NewVerilogParser().parse(new StringReader(src))
  def parseOld(src: String): List[AST] = new VerilogParser().parse(new StringReader(src)).get
  def unparseNew(src: String): String = new Unparser().unparse(parseNew(src).right.get)
  def unparseOld(src: String): String = new Unparser().unparse(parseOld(src))

  @Test def systemTaskWithoutArguments(): Unit = {
    val out = unparseNew("module m; initial begin $finish; $display(x); end endmodule")
    // A system task with no arguments is printed without parentheses.
    assertEquals("\nmodule m;\n  initial begin\n    $finish;\n    $display(x);\n  end\nendmodule", out)
  }

  @Test def concatenationTakesAnyCount(): Unit = {
    assertEquals(List(Assign(Var("w"), ConcatExpr(List(Var("a"), Var("b"), Var("c"))))),
      parseNew("module m; assign w = {a, b, c}; endmodule").right.get.head.asInstanceOf[ModuleDef].body)
    // The nested replication is pinned to its printed spacing, "{ 2 { b} }".
    assertTrue(unparseNew("module m; assign w = {a, {2{b}}, c, d}; endmodule")
      .contains("assign w = {a, { 2 { b} }, c, d};"))
  }

  @Test def integerDeclarationKeepsItsKeyword(): Unit = {
    val src = "module m; integer i; endmodule"
    assertEquals("\nmodule m;\n  integer i;\nendmodule", unparseNew(src))
    assertEquals("\nmodule m;\n  integer i;\nendmodule", unparseOld(src))
  }

  @Test def negedgeIsAKeywordInTheTokenDump(): Unit = {
    // VerilogLexical.main reads stdin and prints one token per line. Keywords such as negedge are
    // quoted, while c is printed as an identifier.
    val out = TestIO.withStdin("always @(negedge c)")(TestIO.output(VerilogLexical.main(Array())))
    assertEquals(List("'always'", "'@'", "'('", "'negedge'", "identifier c", "')'"),
      out.split("\n").toList)
  }

  @Test def bitAndBindsTighterThanXorInUnparsedOutput(): Unit = {
    val src = "module m; assign w = (a ^ b) & c; assign v = a ^ b & c; endmodule"
    // In a ^ b & c the & binds tighter, so no parentheses are needed. In (a ^ b) & c the
    // parentheses change the tree and are printed.
    val expected = "\nmodule m;\n  assign w = (a ^ b) & c;\n  assign v = a ^ b & c;\nendmodule"
    assertEquals(expected, unparseNew(src))
    assertEquals(expected, unparseOld(src))
  }

  @Test def oldParserReadsUnsizedOctalAndHex(): Unit = {
    // Each unsized literal gets a width from its digits, with 4 bits per hex digit and 3 per octal
    // digit. So 'hFF gives Lit(8, IConst(255, "FF"), 16) and 'o17 gives width 6 with value 15, the
    // last field being 16 for hex and 8 for octal.
    val body = parseOld("module m; initial begin x = 'hFF; y = 'o17; z = 'h10; end endmodule")
      .head.asInstanceOf[ModuleDef].body
    assertEquals(List(Initial(Block(None, List(
      BAssign(Var("x"), Lit(8, IConst(255, "FF"), 16)),
      BAssign(Var("y"), Lit(6, IConst(15, "17"), 8)),
      BAssign(Var("z"), Lit(8, IConst(16, "10"), 16)))))), body)
  }

  /**
   * Takes the right side of the first item in the first module, and throws a ClassCastException if
   * that item is not an Assign.
   */
  def rhs(asts: List[AST]): AST = asts.head.asInstanceOf[ModuleDef].body.head.asInstanceOf[Assign].rhs

  @Test def bothParsersAssociateLeftAndBindByLevel(): Unit = {
    val src = "module m; assign x = a - b - c * d ** e || f | h ^ i & j == k << l; endmodule"
    val List(a, b, c, d, e, f, h, i, j, k, l) = "abcdefhijkl".toList.map(n => Var(n.toString))
    // Subtraction nests to the left, so a - b - c groups as (a - b) - c, and ** binds tighter than
    // *. || is loosest, followed by |, ^, &, == and << in order of increasing strength.
    val expected = BinOp("||",
      BinOp("-", BinOp("-", a, b), BinOp("*", c, BinOp("**", d, e))),
      BinOp("|", f, BinOp("^", h, BinOp("&", i, BinOp("==", j, BinOp("<<", k, l))))))
    assertEquals(expected, rhs(parseNew(src).right.get))
    assertEquals(expected, rhs(parseOld(src)))
  }

  @Test def oldParserReadsLogicalAndApartFromBitAnd(): Unit = {
    val src = "module m; assign x = a && b || c; assign y = a & b && c; assign z = a & &b; endmodule"
    val List(a, b, c) = List("a", "b", "c").map(Var)
    // && binds tighter than ||. In a & &b the second & is a unary reduction, and it is printed
    // with a space after the binary &.
    assertEquals(BinOp("||", BinOp("&&", a, b), c), rhs(parseOld(src)))
    assertEquals("\nmodule m;\n  assign x = a && b || c;\n  assign y = a & b && c;\n  assign z = a & &b;\nendmodule",
      unparseOld(src))
  }

  @Test def bothParsersReadBinaryXnor(): Unit = {
    val src = "module m; assign x = a ~^ b ^ c; endmodule"
    // ~^ and ^ share a level and nest to the left, so a ~^ b is the inner node.
    val expected = BinOp("^", BinOp("~^", Var("a"), Var("b")), Var("c"))
    assertEquals(expected, rhs(parseNew(src).right.get))
    assertEquals(expected, rhs(parseOld(src)))
    assertEquals("\nmodule m;\n  assign x = a ~^ b ^ c;\nendmodule", unparseNew(src))
    assertEquals("\nmodule m;\n  assign x = a ~^ b ^ c;\nendmodule", unparseOld(src))
  }

  @Test def unparserParenthesizesOnlyWhereTheTreeNeedsIt(): Unit = {
    val src = "module m; assign x = (a - b) - (c - d) * (e + f) + -(g | h) + (i ? j : k); " +
      "assign y = a - (b - c); assign z = (a ? b : c) ? d : e; endmodule"
    val out = unparseNew(src)
    // (a - b) loses its parentheses because - nests left, while a - (b - c) keeps them. A negated
    // group, and a conditional used as an operand or as a condition, keep their parentheses too.
    assertEquals("\nmodule m;\n  assign x = a - b - (c - d) * (e + f) + -(g | h) + (i ? j : k);" +
      "\n  assign y = a - (b - c);\n  assign z = (a ? b : c) ? d : e;\nendmodule", out)
    assertEquals(parseNew(src), parseNew(out))
  }

  @Test def commentSkipReaderBlanksCommentsAndKeepsLength(): Unit = {
    // The reader replaces each comment character with a space. It blanks the line breaks inside a
    // block comment but keeps the one that ends a // comment, and it leaves string contents alone.
    val src = "a // x /* y\nb /* c\n// d */ e\n\"f // g /* h\" i\n"
    val buf = new Array[Char](100)
    val n = new CommentSkipReader(new StringReader(src)).read(buf, 0, buf.length)
    // Comments are blanked rather than removed, so the character count equals the source length
    // and later text keeps its columns.
    assertEquals(src.length, n)
    // a // comment keeps its line break; a /* */ comment blanks the ones inside it; strings are kept
    assertEquals("a" + " " * 10 + "\nb" + " " * 14 + "e\n\"f // g /* h\" i\n", new String(buf, 0, n))
  }

  @Test def blockCommentsRunAcrossReadBlocks(): Unit = {
    val module = "module m; assign x = a; endmodule"
    val expected = "\nmodule m;\n  assign x = a;\nendmodule"
    // The header runs over 200 lines, far longer than one read.
    val longHeader = "/*\n" + (1 to 200).map(i => f" * line $i%04d of a long header comment xyz\n").mkString + " */\n"
    // the "*" of "*/" ends the first 4096-character read and its "/" begins the next
    val splitClose = "/*" + " " * 4093 + "*/\n"
    // the "/" of "/*" or "//" ends the first read
    val splitOpen = List("/* c */\n", "// c\n").map(" " * 4095 + _)
    // With each header in front, both parsers must give the same output as for the bare module.
    // This only holds if the comment state carries from one read block into the next.
    for (header <- longHeader :: splitClose :: splitOpen) {
      assertEquals(expected, unparseNew(header + module))
      assertEquals(expected, unparseOld(header + module))
    }
  }
}
