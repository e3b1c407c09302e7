{"notifications": [
  {"headings": {"en": "Your weekly deals are here", "pt": "Suas ofertas da semana"}, "contents": {"en": "Up to 50% off on gadgets", "pt": "Até 50% em eletrônicos"},
   "queued_at": "1714557600", "url": "https://shopapp.example/go/?url=https://www.aliexpress.com/sale/weekly.html",
   "large_icon": "https://shopapp.example/_src-app/icons/deals.png", "global_image": "https://shopapp.example/_src-app/banners/weekly.jpg"},
  {"headings": {"en": "Track your orders"}, "contents": {"en": "Add a tracking code and get notified on each step"},
   "queued_at": "1714212000", "url": "https://shopapp.example/help/tracking/",
   "large_icon": "none", "global_image": "", "big_picture": "https://shopapp.example/_src-app/banners/track.jpg"},
  {"headings": {"en": "Browser extension"}, "contents": {"en": "Compare prices on your computer"},
   "queued_at": "1713866400", "url": "https://shopapp.example/extension/",
   "large_icon": "https://shopapp.example/_src-app/icons/ext.png", "global_image": "", "big_picture": "",
   "data": {"link": "https://shopapp.example/extension/chrome/", "img": "https://shopapp.example/_src-app/icons/chrome.png"}}
]}
