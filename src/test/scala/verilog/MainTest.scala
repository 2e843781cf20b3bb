/*
 * Calls verilog Main with option flags and file names, and compares the printed text. It covers
 * the default unparse, the -a tree dump, the -old combinator parser, the -v banner, "-" for stdin,
 * and the messages for missing files and syntax errors. Main's options and Version's printed flag
 * are fields that persist between runs, so they are reset before every test.
 */
package verilog

import org.junit.Assert._
import testing.TestIO
import org.junit.{Before, Test}

class MainTest {
  /**
   * Without this reset, a flag set by -a, -old or -v in one test would change the output of the
   * next test.
   */
  @Before def resetOptions(): Unit = {
    Main.dumpAST = false; Main.useOldParser = false; Main.printVersion = false
    Version.donePrintVersion = false
  }

  val assignAnd = TestIO.file("module m; assign w = a & b; endmodule\n", ".v")
  val unparsedAnd = "---\nunparse:\nmodule m;\n  assign w = a & b;\nendmodule\n"

  def run(args: String*): String = TestIO.output(Main.main(args.toArray))

  @Test def defaultParserUnparsesWhatItRead(): Unit = {
    val src = TestIO.file(
      """`define W 8
        |module m #(parameter N = 4) (input clk, input [7:0] a, b, output reg [7:0] y);
        |  wire [`W-1:0] w;
        |  always @(posedge clk)
        |    case (a)
        |      8'h00: y <= 'hFF;
        |      `W: $display("y=%d", 4'b1x0z);
        |    endcase
        |endmodule
        |""".stripMargin, ".v")
    // The `define line is kept and followed by an empty line, and the space between the parameter
    // list and the port list is dropped. `W-1 gains spaces around the minus, while based literals
    // are printed exactly as written.
    assertEquals(
      """---
        |unparse:`define W 8
        |
        |module m #(parameter N = 4)(input clk, input [7:0] a, b, output reg [7:0] y);
        |  wire [`W - 1:0] w;
        |  always @(posedge clk)
        |    case (a)
        |      8'h00: y <= 'hFF;
        |      `W: $display("y=%d", 4'b1x0z);
        |    endcase
        |endmodule
        |""".stripMargin, run(src))
  }

  @Test def dashADumpsTheTreeBeforeTheUnparse(): Unit = {
    // -a prints the tree after "ast: " and before the unparse section.
    assertEquals("ast: \n" +
      """(ModuleDef m
        |           (None)
        |           (None)
        |   ((Assign (Var w)
        |            (BinOp &
        |                   (Var a)
        |                   (Var b)))))
        |""".stripMargin + unparsedAnd, run("-a", assignAnd))
  }

  @Test def dashOldUsesTheCombinatorParser(): Unit = {
    // only VerilogParser gives an unsized literal the width of its digits
    val src = TestIO.file("module m; assign w = 'hF; endmodule\n", ".v")
    // 'hF has one hex digit, so the old parser gives it width 4, and the unparser prints that
    // width as 4'hF.
    assertEquals("*** old parser ***\n---\nunparse:\nmodule m;\n  assign w = 4'hF;\nendmodule\n",
      run("-old", src))
  }

  @Test def dashVPrintsTheBannerOnceWithoutAFile(): Unit = {
    val banner = "Welcome to Simple Verilog Parser version 0.1.0 (2014-11-17)\n" +
      "Designed by Jane Doe, Sample Institute.\n"
    // The second run prints no banner, because Version.donePrintVersion stays set from the first
    // run within this test.
    assertEquals(banner, run("-v"))
    assertEquals(unparsedAnd, run("-v", assignAnd))
  }

  @Test def dashReadsStdinAndReplacesAnEarlierFile(): Unit = {
    val stdin = "module s; assign x = y; endmodule\n"
    val expected = "---\nunparse:\nmodule s;\n  assign x = y;\nendmodule\n"
    assertEquals(expected, TestIO.withStdin(stdin)(run("-")))
    // A "-" after a file name replaces that file with stdin.
    assertEquals(expected, TestIO.withStdin(stdin)(run(assignAnd, "-")))
  }

  @Test def missingFilesAndSyntaxErrors(): Unit = {
    assertEquals("nosuch.v: No such file or directory\n", run("nosuch.v"))
    // after a missing file the next name is tried; once one is open, later names are ignored
    assertEquals("nosuch.v: No such file or directory\n" + unparsedAnd, run("nosuch.v", assignAnd, "other.v"))
    val bad = TestIO.file("module m; assign = a; endmodule\n", ".v")
    // The default parser quotes the expected token inside quotes and gives no position. The old
    // parser reports the row and column, and names a single character.
    assertEquals("parse error: ''endmodule'' expected but 'assign' found\n", run(bad))
    assertTrue(run("-old", bad).startsWith("*** old parser ***\n[1.11] failure: 'endmodule' expected but 'a' found"))
  }
}
