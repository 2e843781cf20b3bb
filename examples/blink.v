// A plain port list, which both parsers read.
module blink(clk, led);
  input clk;
  output [3:0] led;
  reg [3:0] count;
  assign led = count;
  always @(posedge clk)
    begin
      count <= count + 4'd1;
      if (count == 4'b1111)
        $finish;
    end
endmodule
