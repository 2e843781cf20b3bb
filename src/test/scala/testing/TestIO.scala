package testing

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File, PrintWriter}

/** Runs a program's code as a user would: input from a file or stdin, output read back. */
object TestIO {
  def output(body: => Unit): String = {
    val out = new ByteArrayOutputStream
    Console.withOut(out)(body)
    out.toString("UTF-8")
  }

  def withStdin[T](text: String)(body: => T): T = {
    val saved = System.in
    System.setIn(new ByteArrayInputStream(text.getBytes("UTF-8")))
    try body finally System.setIn(saved)
  }

  def file(text: String, suffix: String): String = {
    val f = File.createTempFile("test", suffix)
    f.deleteOnExit()
    val w = new PrintWriter(f)
    try w.write(text) finally w.close()
    f.getPath
  }
}
