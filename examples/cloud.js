// The cloud library: catalog, sign-in on the official page, listing, saving a file, logout, and a
// download started on an official-only page.
function until(type) {
  for (;;) {
    var event = waitFor('cloudEvent');
    if (event.type == type) return event;
    if (event.type == 'error') throw new Error(event.message);
  }
}
RainNative.cloudCatalog();
var catalog = until('catalog');
print(catalog.providers.map(function (p) { return p.id + (p.loggedIn ? ' (signed in)' : ''); }).join(', '));
['quark', '123', 'baidu'].forEach(function (provider) {
  RainNative.openCloudLogin(provider);
  idle(200);
  signIn(provider);
  var account = until('account');
  print(provider + ': signed in as ' + account.name);
  RainNative.cloudList(provider, provider == 'baidu' ? '/' : '0', 1);
  var root = until('files');
  var folder = root.files.filter(function (f) { return f.dir; })[0];
  RainNative.cloudList(provider, provider == 'baidu' ? folder.path : folder.id, 1);
  var files = until('files').files;
  print('  ' + folder.name + ': ' + files.map(function (f) { return f.name; }).join(', '));
  RainNative.cloudSave(provider, files[0].id);
  var target = pick(provider + '-' + files[0].name);
  var progress;
  do { progress = until('progress'); } while (progress.phase != 'complete' && progress.phase != 'failed');
  print('  saved ' + files[0].name + ': ' + progress.phase + ' ' + (progress.message || progress.total + ' bytes') + ' -> ' + target);
});
RainNative.cloudLogout('quark');
press('退出账号');
catalog = until('catalog');
print(catalog.providers.map(function (p) { return p.id + (p.loggedIn ? ' (signed in)' : ''); }).join(', '));
// aliyun offers only its official page: a link there starts a download, saved where the user picks.
RainNative.openCloudLogin('aliyun');
idle(200);
download('https://www.alipan.com/drive/download/street.mp4');
var saved = pick('aliyun-street.mp4');
var step;
do {
  step = until('progress');
  print('  aliyun ' + step.name + ': ' + step.phase + (step.loaded != null ? ' ' + step.loaded + '/' + step.total : ''));
} while (step.phase != 'complete' && step.phase != 'failed');
print('  saved ' + (step.message || step.total + ' bytes') + ' -> ' + saved);
