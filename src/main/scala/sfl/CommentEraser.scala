package sfl

import scala.util.parsing.combinator._

/**
 * Erases comments from source lines.
 */
object CommentEraser extends JavaTokenParsers {
  import java.io._

  def handleLine(inComment: Boolean, lineStr: String): (Boolean, String) = {
    if (inComment) {
      // in comment
      if (lineStr.contains("*/")) {
        // end comment in this line, trim comment and keep parsing
        handleLine(false, lineStr.replaceFirst(".*?\\*/", ""))
      } else {
        // the comment continues, erase whole line.
        (true, "")
      }
    } else {
      // not in comment
      if (lineStr.contains("/*")) {
        // start comment
        if (lineStr.contains("*/")) {
          // new comment finished in same line, trim and process again
          handleLine(false, lineStr.replaceAll("/\\*.*?\\*/", ""))
        } else {
          // comment started and not finished in the same line, trim line and return
          (true, (lineStr + "\n").replaceAll("/\\*.*\\n", ""))
        }
      } else {
        // no comment at all, return original line
        (false, lineStr)
      }
    }
  }

  def eraseComment(lines: List[Line]): List[Line] = {

    var inComment = false
    // inComment carries over from one line to the next, and line numbers are kept.
    for (line <- lines) yield {
      val lineStr = line.line
      val lineNum = line.n
      val (res,str) = handleLine(inComment, lineStr)
      inComment = res
      // rebuild all lines
      Line(lineNum, str)
    }
  }

  def eraseComment2(lines: List[Line]): String = {

    var res: String = ""
    var inComment = false
    var beginComment = false
    var endComment = false
    for (l <- lines) {
      val x = l.line
      val len = x.length
      var c2 = ' '
      if (len != 0) {
        if (len > 1) {
          // The loop stops one short and c2 keeps the last character, which is appended after the
          // loop, so each output line keeps its input length.
          for (p <- 0 to len-2) {
            val c1 = x.charAt(p)
            c2 = x.charAt(p+1)
            if (!inComment && c1 == '/' && c2 == '*') {
              inComment = true
              res += ' '
            }
            else if (inComment && c1 == '*' && c2 == '/') {
              endComment = true
              c2 = ' '  // we have processed the last char
              res += ' '
            }
            else if (endComment) {
              endComment = false
              inComment = false
              res += ' '
            }
            else if (inComment) {
              res += ' '
            }
            else {
              res += c1
            }
          }
          if (inComment) c2 = ' '
        }
        else {
          if (inComment) c2 = ' ' else c2 = x.charAt(0)
        }
      }
      if (endComment) {
        endComment = false
        inComment = false
      }
      res += (c2.toString + "\n")
    }
    res
  }

  def erase(in: String): List[Line] = {
    val lines = LineParser.parse(in)
    // get throws if parsing failed.
    eraseComment(lines.get)
  }

  def erase(reader: java.io.Reader): List[Line] = {
    val lines = LineParser.parse(reader)
    eraseComment(lines.get)
  }

  def main(args: Array[String]) = {
    val reader = new InputStreamReader(System.in)
    val result = LineParser.parse(reader)
    println(result)
    val x = eraseComment(result.get)
    for (y <- x) {
      println(y)
    }
  }

}
