// Launch (the start has already launched MainActivity and run the first-launch migration),
// paste a copied link, and read a stored setting.
print('rain-motion after migration: ' + RainNative.readStorage('rain-motion'));
print('history after migration: ' + RainNative.readStorage('rain-history'));
copy('看看这个作品 https://v.douyin.com/iRNBho6u/ 复制此链接，打开抖音');
RainNative.paste();
var text = waitFor('pasted');
print('pasted: ' + text);
