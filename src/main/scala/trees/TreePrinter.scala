/*
 * Renders trees of type T as indented, parenthesised text. Each print overload calls one of the pr
 * overloads with a starting column. The pr overloads split strings, lists, options and T nodes,
 * and subclasses supply the T case. The integer n is the column that nl returns to after each line
 * break.
 */
package trees;

// Base class for tree pretty printer
abstract trait TreePrinter[T] {
    protected def nl(n : Int) : String           = "\n"+indent(n);
    /**
     * Builds n spaces recursively, so indent(3) is "   ", and zero or a negative n gives "".
     */
    protected def indent(n : Int) : String       = if(n <= 0) "" else " "+indent(n-1);

    def print(tree : T)               : String = pr(0, tree);
    def print(tree : T, n : Int)      : String = pr(n, tree); 
    def print(str : String)           : String = pr(0, str); 
    def print(list : List[Any])       : String = pr(0, list); 
    def print(list : List[Any], n:Int): String = pr(n, list); 

    /**
     * Markers for tag arguments: NL breaks to the column after the tag head, NL2 to two past n.
     */
    protected object NL  {};
    protected object NL2 {};

    protected def pr(n: Int, list: List[Any]) : String = {
        return list.foldLeft("") { 
          (res, x) => res + (if (res=="") "" else nl(n)) + (x match {
            case x:String      => pr(n, x);
            case x:List[Any]   => pr(n, x);
            case x:Option[Any] => pr(n, x);
            case null          => "???";
            case x : T         => pr(n, x);
          })
        }
    }

    /**
     * With n=4 and tag "mod", head is "(mod", m1=8 and m2=6, so a string "x" gives "(mod x)".
     */
    protected def pr(n : Int, tag : String, args:Any*) : String = {
        val head = "("+tag;
        val m1   = n + head.length;
        val m2   = n + 2;
        "" + head + args.foldLeft((m1,"")) { (res,a) =>
          val m = res._1; 
          val p : Pair[Int,String] = a match {
          case NL                => (m,  nl(m))
          case NL2               => (m2, nl(m2)) 
          case s : String        => (m,  " "+s);
          case i : Int           => (m,  " "+i);
          case i : Long          => (m,  " "+i);
          case li : List[Any]    => (m,  " ("+pr(m+2, li)+")"); 
          case o : Option[Any]   => (m,  " "+pr(m+1,o));
          case null              => (m,  " [??? "+a+"]");
          case a : T             => (m,  " "+pr(m+1,a));
          }
          (p._1, res._2+p._2);
        }._2 + ")"
    }

    protected def pr(n: Int, obj:Option[Any]) : String = obj match {
        case Some(x) => x match {
            case l:List[Any] => pr(n, l); 
            case s:String    => pr(n, s); 
            case x : T       => pr(n, x);
        }
        // A bare string takes the tag form with no arguments, so None prints as "(None)".
        case None => pr(n,"None");
    }

    protected def pr(n : Int, obj : T) : String;
}
