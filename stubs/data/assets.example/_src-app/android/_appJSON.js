{
  "appVersion": 127,
  "regexItem": "(/item/|/i/|storeHome.htm)",
  "openItemWithCode": false,
  "specialButtons": [
    {"title": {"en": "Flash deals", "pt": "Ofertas relâmpago"}, "subtitle": {"en": "New deals every day"},
     "show": true, "external": false, "icon": "https://shopapp.example/_src-app/icons/deals.png",
     "showCountry": "all", "showMinVersion": 100, "showMaxVersion": 999, "url": "https://www.aliexpress.com/flashdeals.html"},
    {"title": {"en": "Coupon center"}, "subtitle": {"en": ""},
     "show": true, "external": true, "icon": "https://shopapp.example/_src-app/icons/coupons.png",
     "showCountry": "US,CA,GB", "showMinVersion": 100, "showMaxVersion": 999, "url": "https://shopapp.example/coupons/"},
    {"title": {"en": "Local warehouse"}, "subtitle": {"en": "Ships from Brazil"},
     "show": true, "external": false, "icon": "https://shopapp.example/_src-app/icons/warehouse.png",
     "showCountry": "BR,PT", "showMinVersion": 100, "showMaxVersion": 999, "url": "https://www.aliexpress.com/local.html"},
    {"title": {"en": "Live shopping"}, "subtitle": {"en": "Needs the next version"},
     "show": true, "external": false, "icon": "https://shopapp.example/_src-app/icons/live.png",
     "showCountry": "all", "showMinVersion": 127, "showMaxVersion": 999, "url": "https://www.aliexpress.com/live.html"},
    {"title": {"en": "Old promotion"}, "subtitle": {"en": "Switched off"},
     "show": false, "external": false, "icon": "https://shopapp.example/_src-app/icons/old.png",
     "showCountry": "all", "showMinVersion": 100, "showMaxVersion": 999, "url": "https://www.aliexpress.com/old.html"}
  ]
}
