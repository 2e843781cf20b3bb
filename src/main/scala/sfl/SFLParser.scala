package sfl

import java.io._

object SFLParser {
  def parse(reader : Reader): List[SFLASTs.AST] = {
    val parser = new SFLParser()

    // Line parsing must succeed before comment erasure, include, macro and rejoin steps.
    val result = LineParser.parse(reader)
    if (result.successful) {
      val lines2 = CommentEraser.eraseComment(result.get)
      val lines3 = Include.handleLines(lines2)
      val lines4 = Macro.handleLines(lines3)
      val source = LineParser.expandLines(lines4)
      val parseResult = parser.parse(source)
      if (parseResult.successful) {
        val ast = parseResult.get
        parseResult.get
      } else {
        // Either failure returns an empty list, so callers cannot tell it from empty input.
        println("error: " + parseResult)
        List()
      }

    } else {
      println("error: " + result)
      List()
    }
  }
}
