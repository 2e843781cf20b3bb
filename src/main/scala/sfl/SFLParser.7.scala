package sfl

import scala.util.parsing.combinator._

class SFLParser extends JavaTokenParsers {

    /**
     * This needs at least one expression. Empty argument lists come from opt at the call sites.
     */
    def expression_list: Parser[List[SFLASTs.AST]] = expression~rep(","~>expression) ^^ 
                                                    { case e~es => e :: es}
    def expression: Parser[SFLASTs.AST] = 
                    // Operators have no precedence and group to the right, so "a+b&c" becomes
                    // Expr("+", a, Expr("&", b, c)). "||" must stay ahead of "|", or "|" would
                    // match first and the rest of the input would not parse.
                    term~("||"|"@"|"&"|"|"|"+"|">>"|"<<"|"==")~expression  ^^
                {case e1~s~e2 => SFLASTs.Expr(s, e1, e2)} |
                term ^^ {case e => e}
    /**
     * "/|", "/@" and "/&" must come before "/" for the same reason.
     */
    def term: Parser[SFLASTs.AST] = ("^"|"/|"|"/@"|"/&"|"/"|"\\")~term  ^^
                {case s~e => SFLASTs.UnaryExpr(s, e)} |
                int_constant~"#"~term  ^^
                {case n~s~e => SFLASTs.SignExt(e, n)} |
                element~"<"~int_constant~opt(":"~>int_constant)~">" ^^
                {case e~_~n1~n2~_ => SFLASTs.BitExtract(e, n1, n2)} |
                element ^^ {case e => e}
    /**
     * Longer identifier forms come before their prefixes, or "a.b" would succeed and leave "(...)"
     * unparsed.
     */
    def element: Parser[SFLASTs.AST] = "("~expression~")" ^^ 
                                        {case _~e~_ => e } |
                                        (hex_constant|oct_constant|bin_constant) ^^ {case c => c} |
                                        identifier~"["~expression~"]"  ^^ 
                                        {case id~_~e~_ => SFLASTs.MemRef(id, e)} |
                                        identifier~"."~identifier~"("~opt(expression_list)~")"~"."~identifier ^^
                                        {case id1~_~id2~_~le~_~_~id3 =>
                                         SFLASTs.InvokeRef(SFLASTs.InvokeAct(SFLASTs.DotRef(id1, id2),
                                                                            le), id3)} |
                                        identifier~"."~identifier ^^
                                        {case id1~_~id2 => SFLASTs.DotRef(id1, id2)} |
                                        identifier~"("~opt(expression_list)~")"~"."~identifier  ^^
                                        {case id1~_~le~_~_~id2 =>
                                         SFLASTs.InvokeRef(SFLASTs.InvokeAct(id1, le), id2)} |
                                        identifier ^^ {case id => id }
    def identifier: Parser[SFLASTs.AST] = ident ^^ {case id => SFLASTs.Id(id.toString)}                                 
    def identifier_list: Parser[List[SFLASTs.AST]] = identifier~rep(","~>identifier) ^^ 
                                                    { case id~ids => id :: ids}
    /**
     * Digits beyond Long range throw NumberFormatException instead of failing the parse.
     */
    def int_constant: Parser[SFLASTs.AST] = "[0-9]+".r ^^ 
                    { case n => SFLASTs.IntConst(n.toLong)}
    def hex_constant: Parser[SFLASTs.AST] =
                    "0x[0-9A-Fa-f]+".r ^^ {case c => SFLASTs.HexConst(c)} |
                    "0X[0-9A-Fa-f]+".r ^^ {case c => SFLASTs.HexConst(c)}
    def oct_constant: Parser[SFLASTs.AST] = 
                    "0o[0-7]+".r ^^ {case c => SFLASTs.OctConst(c)} |
                    "0O[0-7]+".r ^^ {case c => SFLASTs.OctConst(c)}
    def bin_constant: Parser[SFLASTs.AST] =
                    "0b[0-1]+".r ^^ {case c => SFLASTs.BinConst(c)} |
                    "0B[0-1]+".r ^^ {case c => SFLASTs.BinConst(c)}
}
