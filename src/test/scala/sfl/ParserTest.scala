/*
 * Checks that SFLParser and NewSFLParser produce the same trees. The inputs cover a Reader run
 * through the full preprocessing pipeline, a plain string, and the shared design, which has
 * declare, module, stage, state, segment and par/alt/any blocks. Also checks that NewSFLParser's
 * lexer reads prefixed literals with a bit width, and that the parser turns them into constant
 * nodes.
 */
package sfl

import java.io.StringReader
import org.junit.Assert._
import org.junit.Test
import testing.TestIO
import SFLASTs._

object ParserTest {
  // declare, module, stage/state/segment and par/alt/any, as both parsers read them
  val design = """declare sub {
                 |  input x<4>;
                 |  instrin go;
                 |  instr_arg go(x);
                 |}
                 |module top {
                 |  sub s1;
                 |  input a<4>;
                 |  reg r<4>;
                 |  mem m[16]<4>;
                 |  instrin run;
                 |  instr_arg run(a);
                 |  stage_name pipe { task work(a); }
                 |  instruct run generate pipe.work(a);
                 |  stage pipe {
                 |    state_name st1, st2;
                 |    segment_name seg;
                 |    first_state st1;
                 |    state st1 par { r := a; goto st2; }
                 |    state st2 alt { r == 0b0000: goto st1; a == 0b1111: finish; }
                 |    segment seg { state_name s3; first_state s3; state s3 any { a: return; } }
                 |  }
                 |}
                 |""".stripMargin
}

class ParserTest {
  /**
   * This is the tree expected for a module holding one register r<8>. Only the MCBody slot for
   * element definitions is filled, and every other slot is None.
   */
  val regDecl = ModuleDef(Id("m"), MCBody(None, Some(List(ElementDef("reg", List(Terminal(Id("r"), Some(IntConst(8))))))),
    None, None, None, None, None))

  @Test def sflParserRunsThePipeline(): Unit = {
    val src = "%d S5W 8\nmodule m { /* one register */\n  reg r<S5W>;\n}\n"
    assertEquals(List(regDecl), SFLParser.parse(new StringReader(src)))
    // On a syntax error, SFLParser.parse prints the failure with its position and returns Nil. The
    // output is captured so its message can be checked.
    val out = TestIO.output(assertEquals(Nil, SFLParser.parse(new StringReader("module m { reg }\n"))))
    assertTrue(out, out.startsWith("error: [1.12] failure: '}' expected but 'r' found"))
  }

  @Test def newSflParserRunsThePipelineAndParsesStrings(): Unit = {
    val src = "%d S6W 8\nmodule m { /* one register */\n  reg r<S6W>;\n}\n"
    assertEquals(List(regDecl), NewSFLParser.parse(new StringReader(src)))
    // The string overload returns an Either. Its Left message names the whole unexpected token
    // 'reg', where the old parser names a single character.
    assertEquals(Right(List(regDecl)), new NewSFLParser().parse("module m { reg r<8>; }"))
    assertEquals(Left("parse error: ''}'' expected but 'reg' found"), new NewSFLParser().parse("module m { reg r }"))
  }

  @Test def sLexicalReadsPrefixedLiteralsWithTheirWidths(): Unit = {
    val parser = new NewSFLParser
    // The scanner is advanced one token at a time until atEnd, and each token's toString is
    // collected. The width counts 4 bits per hex digit, 3 per octal digit and 1 per binary digit,
    // x and z included. So 0x1F gives 2×4 = 8 and 0o17 gives 2×3 = 6. The underscore is not
    // counted, so 0b1_0 gives width 2. A plain 12 carries no width.
    var in = new parser.lexical.Scanner("0x1F 0XfF 0o17 0b1x0z 0b1_0 12")
    var tokens = List[String]()
    while (!in.atEnd) { tokens :+= in.first.toString; in = in.rest }
    assertEquals(List("hexLit 0x1F, width 8", "hexLit 0XfF, width 8", "octLit 0o17, width 6",
      "binLit 0b1x0z, width 4", "binLit 0b1_0, width 2", "12"), tokens)
    // This pattern binds the move of the single instruct. The sum nests to the right, so the octal
    // and binary operands form the inner Expr.
    val Right(List(ModuleDef(_, MCBody(_, _, _, _, _, Some(List(Instruct(_, _, move))), _)))) =
      parser.parse("module m { instrin run; instruct run x = 0x1F + 0o17 + 0b1x0z; }")
    assertEquals(Move(Id("x"), Expr("+", HexConst("0x1F"), Expr("+", OctConst("0o17"), BinConst("0b1x0z")))), move)
  }

  @Test def bothParsersBuildTheSameTree(): Unit = {
    val Right(asts) = new NewSFLParser().parse(ParserTest.design)
    assertEquals(2, asts.length)
    // SFLParser.parse(String) returns a parse result, and .get throws if parsing fails.
    assertEquals(asts, new SFLParser().parse(ParserTest.design).get)
  }
}
