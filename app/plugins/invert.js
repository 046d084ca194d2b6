// Script effect: image(time, pixels, stride, x, y, width, height, args) changes the ARGB pixels of the region.
// args[0]: amount of the inverted colour in percent.
function image(time, px, stride, x, y, w, h, args) {
  var amount = args[0];
  for (var j = y; j < y + h; j++) {
    for (var i = x; i < x + w; i++) {
      var k = j * stride + i, p = px[k], q = p & 0xFF000000;
      for (var s = 0; s < 24; s += 8) {
        var c = (p >>> s) & 255;
        q |= ((c + ((255 - c) - c) * amount / 100) & 255) << s;
      }
      px[k] = q | 0;
    }
  }
}
