/*
 * Expands "%i" include directives in a list of parsed source lines, splicing each quoted file's
 * lines in place of its directive. Files pulled in this way have comments erased, their own
 * includes expanded recursively and macros handled before splicing. Library (<...>) directives are
 * dropped, and a malformed directive or missing file prints an error and is dropped.
 */
package sfl

import scala.util.parsing.combinator._
import scala.collection.mutable.ListBuffer
import java.io.FileReader
import java.io.FileNotFoundException

object Include extends JavaTokenParsers {
  /**
   * For example, `%i "a/b.h"` gives ("a/b.h", false) and `%i <io.h>` gives ("io.h", true).
   */
  def getPath(line: String): Tuple2[String, Boolean] = {
    val regex = """%i[\s]+(["|<][\./_a-zA-Z0-9][\./_a-zA-Z0-9]*["|>])[\s]*""".r
    // A "%i" line with no path matching the regex yields an empty path, as does a '|' accepted as
    // a delimiter, which reaches the default case below.
    val fileOrPath = line match {
      case regex(f) => f
      case _ => return ("", false)
    }
    // The enclosing characters tell a user header ("...") from a library header (<...>)
    ("" + fileOrPath.head + fileOrPath.last) match {
      case "\"\"" =>
        val p = fileOrPath.drop(1).dropRight(1)
        (p, false)
      case "<>" =>
        val p = fileOrPath.drop(1).dropRight(1)
        (p, true)
      case _ =>
        ("", false)
    }
  }

  def includeFile(path: String): List[Line] = {
    val reader = new FileReader(path)
    val result = try LineParser.parse(reader) finally reader.close()
    // Included text goes through comment erasure, then nested include expansion, then macro
    // handling, in that order.
    val lines  = CommentEraser.eraseComment(result.get)
    val lines2 = handleLines(lines)
    val lines3 = Macro.handleLines(lines2)
    lines3
  }

  def handleLines(lines : List[Line]): List[Line] = {
    var buffer = new ListBuffer[Line]()

    for(l <- lines) {
      val line = l.line
      val lineNum = l.n
      // Only lines starting with "%i" are directives; every other line is copied through in its
      // original order.
      if(line.length >= 2 && line.substring(0, 2) == "%i") {
	val (path, fromLibrary) = getPath(line)

	// A directive whose path can't be read is reported with its line number and leaves nothing in
	// the output.
	if(path == "") {
	  println("*** error: " + lineNum.toString + ": " + line)
	} else if (fromLibrary) {
	  // Library headers are skipped
	} else {
	  if(fromLibrary) {
	    println("*** fatal error: " + lineNum.toString + ": " + line)
	  } else {
	    try {
	      val includedLines = includeFile(path)
	      for(x <- includedLines) buffer += x
	    } catch {
	      // Only a missing file is caught here; any other exception from reading or parsing
	      // propagates.
	      case e:FileNotFoundException => println("*** error: " + lineNum.toString + ": " + path + ": No such file or directory")
	    }
	  }
	}
      } else {
	buffer += l
      }
    }
    buffer.toList
  }

  // Parses a whole string and expands includes; unlike includeFile, it does not erase comments or
  // handle macros.
  def handle(in: String): List[Line] = {
    val lines = LineParser.parse(in)
    handleLines(lines.get)
  }

  def erase(reader: java.io.Reader) = {
    val lines = LineParser.parse(reader)
    handleLines(lines.get)
  }

  def main(args: Array[String]) {
    val reader = new java.io.InputStreamReader(System.in)
    val result = LineParser.parse(reader)
    println(result)
    // Prints the parse result first, then the text of each expanded line.
    val x = handleLines(result.get)
    for(y <- x) println(y.line)
  }
}
