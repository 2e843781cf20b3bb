//
//   Filter java.io.Reader to replace comments by white-space.
//   Warning: the result has line numbers that may differ from the 
//   original source file.

package verilog

import java.io.Reader;

/**
 * Comment characters become spaces in place, so the count returned always equals the count read.
 * The comment state carries over between read calls.
 */
class CommentSkipReader(rd : Reader) extends Reader {

    // Debug support
    final private val debug = false;

    // Main finite-state machine for white-space
    final private val THRU            = 0;
    final private val SLASLA_COMMENT  = 1;   // "//" ... (nl|EOF)
    final private val SLASTAR_COMMENT = 2;   // "/*" ... "*/"
    final private val SLASTAR_STAR    = 3;   // "/*" ... "*" at the end of a read
    final private val STRING          = 4;   // '"' ... ('"'|nl)

    var nBlocks = 0;
    var state   = THRU;
    // One char of lookahead past a read's end, for a "/" that may open a comment.
    private val in = new java.io.PushbackReader(rd);

    // Pass through close.
    override def close() = rd.close;

    // Read a block and process it.
    override def read(cbuf: Array[Char], off: Int, len: Int) : Int = {
        nBlocks = nBlocks+1;
        var n = in.read(cbuf, off, len);
        // End of stream (-1) or an empty read is passed through unchanged.
        if(n <= 0) return n;
        var pos = off;
        // A "*" that ended the last read closes the comment with a "/" that begins this one.
        if(state==SLASTAR_STAR) {
          if(cbuf(off)=='/') {
            cbuf(off) = ' ';
            state = THRU;
            pos = off+1;
          } else {
            state = SLASTAR_COMMENT;
          }
        }
        // Stops one char short so the lookahead cbuf(pos+1) stays within the chars just read.
        while(pos < off+n-1) {
          val c  = cbuf(pos);
          val c2 = cbuf(pos+1);
          if(state==SLASLA_COMMENT) {
            // The newline is kept, so a // comment never removes a line.
            if (c=='\n') {
              state = THRU;
            } else {
              cbuf(pos) = ' ';
            }
            pos = pos+1;
          } else if(state==SLASTAR_COMMENT) {
             if(c=='*' && c2=='/') {
               cbuf(pos)   = ' ';
               cbuf(pos+1) = ' ';
               state = THRU;
               pos = pos + 2;
             } else {
               cbuf(pos)   = ' ';
               pos = pos + 1;
             }
          } else if(state==STRING) {
            // Comment characters inside a string are kept.
            if(c=='"' || c=='\n') state = THRU;
            pos = pos+1;
          } else {      // state == THRU
            if(c=='"') {
              state = STRING;
              pos = pos+1;
            } else if(c=='/' && c2=='/') {
              cbuf(pos)   = ' ';   // consume two bytes
              cbuf(pos+1) = ' ';
              state      = SLASLA_COMMENT;
              pos = pos+2;
            } else if(c=='/' && c2=='*') {
              cbuf(pos)   = ' ';   // consume two bytes
              cbuf(pos+1) = ' ';
              state      = SLASTAR_COMMENT;
              pos = pos+2;
            } else {
              pos = pos+1;
            }
          }
        }

        // If there is a single char at end, deal with it:
        if(pos==off+n-1) {
          val c = cbuf(pos);
          if(state==SLASLA_COMMENT) {
            if (c=='\n') {
              state = THRU;
            } else {
              cbuf(pos) = ' ';
            }
            pos = pos+1;
          } else if(state==SLASTAR_COMMENT) {
            if (c=='*') {
              state = SLASTAR_STAR;
            }
            cbuf(pos) = ' ';
            pos = pos+1;
          } else if(state==STRING) {
            if(c=='"' || c=='\n') state = THRU;
          } else if(c=='"') {
            state = STRING;
          } else if(c=='/') {
            // A "/" that ends the read opens a comment when the next char is "/" or "*"; that
            // char is read now and given back as a space.
            val c2 = in.read();
            if(c2=='/' || c2=='*') {
              cbuf(pos) = ' ';
              state = if(c2=='/') SLASLA_COMMENT else SLASTAR_COMMENT;
              in.unread(' ');
            } else if(c2 != -1) in.unread(c2);
          }
        }
        return n;
   }
}
