// An 8-bit register with a small case decoder.
`define WIDTH 8

module counter #(parameter N = 4) (input clk, input [7:0] a, b, output reg [7:0] y);
  wire [`WIDTH-1:0] w;
  integer i;
  assign w = {a[3:0], b[3:0]};
  always @(posedge clk)
    begin
      case (a)
        8'h00: y <= 'hFF;
        `WIDTH: y <= {2{4'b1x0z}};
        default: y <= (a ^ b) & w;
      endcase
      if (y == 4'd9)
        $display("y=%d", y);
    end
endmodule
