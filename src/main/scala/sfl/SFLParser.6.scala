package sfl

import scala.util.parsing.combinator._

/**
 * Whitespace between tokens is skipped by the inherited RegexParsers, so "x:=1;" and "x := 1 ;"
 * parse the same.
 */
class SFLParser extends JavaTokenParsers {

	// One SFL statement: tried form by form, the first that matches wins.
	def single_action: Parser[SFLASTs.AST] =

		   // A form that fails partway, like "goto" read as an identifier with no "=" after it,
		   // backtracks so the next form is tried.
		   identifier ~ "=" ~ expression ~ ";" ^^
		{ case (id ~ _ ~ e ~ _) => SFLASTs.Move(id, e) } |

            identifier ~ "." ~ identifier ~ "=" ~ expression ~ ";" ^^
		{ case (id1 ~ _ ~ id2 ~ _ ~ e ~ _) =>
		  	 SFLASTs.Move(SFLASTs.DotRef(id1, id2), e) } |

            identifier ~ ":=" ~ expression ~ ";" ^^
		{ case (id ~ _ ~ e ~ _) => SFLASTs.WriteToReg(id, e) } |

            identifier ~ "[" ~ expression ~ "]" ~ ":=" ~ expression ~ ";" ^^
		{ case (id ~ _ ~ e1 ~ _ ~ _ ~ e2 ~ _) => SFLASTs.WriteToMem(id, e1, e2) } |

        "goto" ~ identifier ~ ";" ^^
		{ case (_ ~ id ~ _) => SFLASTs.Goto(id) } |

        "call" ~ identifier ~ "(" ~ opt(identifier) ~ ")" ~ ";" ^^
		{ case (_ ~ id ~ _ ~ id2 ~ _ ~ _) => SFLASTs.SegmentCall(id, id2) } |

        "return" ~ ";" ^^
		{ case (_ ~ _) => SFLASTs.Return() } |

        "generate" ~ identifier ~ "." ~ identifier ~ "(" ~ opt(expression_list) ~ ")" ~ ";" ^^
		{ case (_ ~ id1 ~ _ ~ id2 ~ _ ~ es ~ _ ~ _) => SFLASTs.Generate(id1, id2, es) } |
        "relay" ~ identifier ~ "." ~ identifier ~ "(" ~ opt(expression_list) ~ ")" ~ ";" ^^
		{ case (_ ~ id1 ~ _ ~ id2 ~ _ ~ es ~ _ ~ _) => SFLASTs.Relay(id1, id2, es) } |

        "finish" ~ ";" ^^
		{ case (_ ~ _) => SFLASTs.Finish() } |

        identifier ~ "(" ~ opt(expression_list) ~ ")" ~ ";" ^^
		{ case (id ~ _ ~ es ~ _ ~ _) => SFLASTs.InvokeStat(id, es) } |

        identifier ~ "." ~ identifier ~ "(" ~ opt(expression_list) ~ ")" ~ ";" ^^
		{ case (id1 ~ _ ~ id2 ~ _ ~ es ~ _ ~ _) =>
		     // The dotted target is wrapped in DotRef, as in the dotted assignment form.
		     SFLASTs.InvokeStat(SFLASTs.DotRef(id1, id2), es) } |

		";" ^^
		{ _ => SFLASTs.EmptyStat() }

}
