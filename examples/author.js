// List the author of a parsed Douyin work page by page, open the author's page, and batch save.
RainNative.parse('https://v.douyin.com/iRNBho6u/');
var work = waitFor('parsed');
RainNative.openAuthor(work.authorUrl);
print('author page: ' + started());
var sources = [], cursor = '0', page;
do {
  RainNative.authorWorks(JSON.stringify({secUid: work.secUid, cursor: cursor}));
  page = waitFor('authorWorks');
  for (var i = 0; i < page.items.length; i++) { sources.push(page.items[i].source); print('  ' + page.items[i].title); }
  cursor = page.cursor;
} while (page.hasMore);
RainNative.saveBatch(JSON.stringify({sources: sources, exportMode: 'original'}));
var done = waitFor('batchSaved');
print('batch original: ' + JSON.stringify(done));
RainNative.saveBatch(JSON.stringify({sources: sources, exportMode: 'audio'}));
print('batch audio: ' + JSON.stringify(waitFor('batchSaved')));
print(gallery());
