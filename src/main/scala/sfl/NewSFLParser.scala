package sfl

import java.io._

object NewSFLParser {
  def parse(reader : Reader): List[SFLASTs.AST] = {
    val parser = new NewSFLParser()

    val result = LineParser.parse(reader)
    if (result.successful) {
      // Comments are erased before include and macro handling run.
      val lines2 = CommentEraser.eraseComment(result.get)
      val lines3 = Include.handleLines(lines2)
      val lines4 = Macro.handleLines(lines3)
      val source = LineParser.expandLines(lines4)
      val parseResult = parser.parse(source)
      parseResult match {
        // A failed parse prints and returns an empty list, just like an empty source.
        case Left(message)=> println("error: " + parseResult); List()
        case Right(ast) => ast
      }
    } else {
      println("error: " + result)
      List()
    }
  }
}
