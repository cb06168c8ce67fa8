// Parse one link of each kind and print what comes back.
var links = [
  'https://v.douyin.com/iRNBho6u/',
  'https://www.douyin.com/video/7400000000000000002',
  'https://x.com/rain/status/1790000000000000001',
  'https://x.com/rain/status/1790000000000000002',
  'https://twitter.com/rain/status/1790000000000000003',
  'https://www.facebook.com/rainpage/videos/1122334455/',
  'https://fb.watch/AbCd1234/',
  'https://www.youtube.com/watch?v=rainVideo01',
  'https://www.example.com/rain.html',
  'https://www.123pan.com/s/1RainShare 提取码: ab12'
];
for (var i = 0; i < links.length; i++) {
  RainNative.parse(links[i]);
  var result = waitFor('parsed');
  print(links[i] + ' -> ' + (result.error ? 'error: ' + result.error
      : result.platform + ' "' + result.title + '" ' + (result.assets || result.files).length + ' items'));
}
