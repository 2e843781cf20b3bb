package verilog

import org.junit.Assert._
import testing.TestIO
import org.junit.{Before, Test}

class MainTest {
  @Before def resetOptions(): Unit = {
    Main.dumpAST = false; Main.useOldParser = false; Main.printVersion = false
  }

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
}
