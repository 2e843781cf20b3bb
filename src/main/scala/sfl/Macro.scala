/*
 * Strips "%d NAME value" definition lines from parsed source and replaces identifiers in the other
 * lines with their stored values. Definitions live in sixteen maps indexed by name length.
 * handleLines walks the lines in order, so a macro only affects lines after its definition, and
 * each definition line becomes an empty Line that keeps its number. The companion object holds one
 * shared instance, so definitions from Macro.handleLines build up across calls and are what dump
 * prints.
 */
package sfl 

import java.io.Reader
import java.io.InputStreamReader
import scala.collection._

object Macro{
    /**
     * Names of length 15 or more share the last table; for example "N" goes to index 1 and a
     * 20-character name goes to index 15.
     */
    val MACRO_TABLE_NUM = 16

    val macroHandler = new Macro()
    def handleLines(lines:List[Line]):List[Line] = macroHandler.handleLines(lines)

    def dump(): Unit = macroHandler.dump()

    def main(args: Array[String]): Unit = {
        val reader = new InputStreamReader(System.in)
        val result = LineParser.parse(reader)
        println(result)
        val macroHandler = new Macro()
        val lines = macroHandler.handleLines(result.get)

        lines.foreach(l => println(l.line))
    }
}

class Macro{
    val macroTables = new Array[mutable.HashMap[String,String]](Macro.MACRO_TABLE_NUM)

    for(i <- 0 to Macro.MACRO_TABLE_NUM-1) { macroTables(i) = mutable.HashMap.empty[String,String] }
    

    /**
     * regMacro, isMacro and getValue must all derive the same capped index, or a stored name would
     * never be found.
     */
    def regMacro(macroName:String, str:String) = {
        val len = macroName.length
        if ( len < Macro.MACRO_TABLE_NUM -1 ) macroTables(len)(macroName) = str
        else macroTables(Macro.MACRO_TABLE_NUM -1)(macroName) = str
    }
    def isMacro(ident:String):Boolean = {
        val len = ident.length
        val index = if (len < Macro.MACRO_TABLE_NUM -1) len else Macro.MACRO_TABLE_NUM -1
        macroTables(index).contains(ident)
    }
    def getValue(ident:String):String = {
        val len = ident.length
        val index = if (len < Macro.MACRO_TABLE_NUM -1) len else Macro.MACRO_TABLE_NUM -1
        // Throws if the name is absent, so callers check isMacro first.
        macroTables(index)(ident)
    }

    def macroDef(line:String) = {
        // A %d line with a name alone defines it as empty; any other shape raises MatchError
        // because neither match has a default case.
        val regexName = """%d[\s]+([_a-zA-Z][_a-zA-Z0-9]*)(?:[\s]+.*)?""".r
        val regexStr = """%d[\s]+[_a-zA-Z][_a-zA-Z0-9]*[\s]*(.*)""".r
        line match {
            case regexName(name) => 
                line match {
                    case regexStr(str) => 
                        val str2 = str.replaceAll("/\\*.*\\*/","")
                        val str3 = (str2+"\n").replaceAll("[\\s]*\\n", "")
                        regMacro(name,str3)
                }
        }
    }

    def isIdentifierPart(c:Char):Boolean = {
        c.isLetterOrDigit || c == '_'
    }

   // test single macro
    def expandMacro(line:String, macroName:String, replaceStr:String):String = {
        val macroLen = macroName.length
        val i0 = line.indexOfSlice(macroName)
        val i1 = i0 + macroLen
        val target = line.substring(i0, i1)
        
        //TODO:  ( )and other characters are not identifierPart but macro
        val prev = if(i0 > 0) !isIdentifierPart(line.charAt(i0-1)) else true
        val succ = if(i1 < line.length) !isIdentifierPart(line.charAt(i1)) 
                    else i1 < line.length + 1

        println(s"line=$line, macro=$macroName, replaceStr=$replaceStr")
        
        if (prev && succ)
            (line.substring(0,i0)) + replaceStr + 
            (if(line.substring(i1).contains(macroName)) expandMacro(line.substring(i1), macroName, replaceStr)
            else line.substring(i1))
        else {
            if(line.substring(i1).contains(macroName))
                line.substring(0,i1) + expandMacro(line.substring(i1), macroName, replaceStr)
            else line
        }
    }

    def expandMacro(line:String):String = {
        var newLine = line
        // Goes from the longest-name table down, so longer names are replaced before shorter names
        // that may occur inside them.
        for(i <- (0 to Macro.MACRO_TABLE_NUM-1).reverse) {
            macroTables(i).keys.foreach{ m =>
                if(newLine.contains(m)) { newLine = newLine.replaceAll("\\b" + m + "\\b", macroTables(i)(m)) }
            }

        }

        newLine
    }

    def handleLines(lines:List[Line]):List[Line] = {
        lines.map(l => {
        val line = l.line
        val lineNum = l.n
        // A "%d" prefix marks a definition.
        if(line.length>=2 && line.substring(0,2) == "%d"){ 
            macroDef(line) 
            Line(lineNum, "")
        }
        else {
            Line(lineNum,handleOneLine(line))
        }
        })
    }

    def handleLinesNoExpand(lines:List[Line]):List[Line] = {
        lines.map(l => {
        val line = l.line
        val lineNum = l.n
        if(line.length>=2 && line.substring(0,2) == "%d"){ 
            macroDef(line) 
            Line(lineNum, "")
        }
        else Line(lineNum, line)
        })
    }

    private def isIdentifierStart(c:Char):Boolean = {
        c.isLetter || c == '_'
    }

    // expand macro identifiers in a line
    private def handleOneLine(line:String): String = {
        val len = line.length
        val sb = new StringBuilder()
        var state = 0
        var startPos:Int = 0

        def getIdentifier(start:Int):String = {
            var i = start + 1
            val sb = new StringBuilder()
            sb.append(line.charAt(start))
            while(i < len) {
                val c = line.charAt(i)
                if (!isIdentifierPart(c)) return sb.toString
                sb.append(c)
                i = i + 1
            }
            return sb.toString
        }

        var i = 0
        while(i < len) {
            val c = line.charAt(i)

                if (!(c == ' ' || c == '\t' || c == '\n' || c == '\r') ){
                    if (isIdentifierStart(c)) {
                        val id = getIdentifier(i)
                        if (isMacro(id)) sb.append(getValue(id))
                        else sb.append(id)
                        // Advances by the identifier's own length, not the length of its
                        // replacement.
                        i = i + id.length
                    }
                    else {
                        sb.append(c)
                        i = i+1
                    }
                }else {
                    sb.append(c)
                    i = i+1
                }
        }
        return sb.toString
    }

    def handleLines2(lines:List[Line]):String = {
        var res = "" 
        lines.map(l => {
        val line = l.line
        if(line.length>=2 && line.substring(0,2) == "%d"){ 
            macroDef(line) 
            // Definition lines still add a newline, so the joined text keeps one line per input
            // line.
            res = res+"\n"
        }
        else res = res+(expandMacro(line)+"\n")
        })
        res
    }

    def handle(in:String):List[Line] = {
        // Calling .get throws if LineParser fails to parse the input.
        handleLines(LineParser.parse(in).get)
    }

    def erase(reader:Reader):List[Line] = {
        handleLines(LineParser.parse(reader).get)
    }

    def dump(): Unit = {
        println("=== macros ===")

        for(i <- (0 to Macro.MACRO_TABLE_NUM-1).reverse) {
            macroTables(i).keys.foreach(m => {
                println(s"${i}: ${m}: ${macroTables(i)(m)}")
            })
        }
    }

}
