{
  "appVersion": 126,
  "carousel": [
    {"url": "https://www.aliexpress.com/sale/summer.html", "img": {"en": "https://shopapp.example/_src-app/banners/summer_en.jpg", "pt": "https://shopapp.example/_src-app/banners/summer_pt.jpg"}},
    {"url": "https://www.aliexpress.com/sale/tech.html", "img": {"en": "https://shopapp.example/_src-app/banners/tech_en.jpg"}},
    {"url": "https://www.aliexpress.com/sale/home.html", "img": {"en": "https://shopapp.example/_src-app/banners/home_en.jpg"}}
  ],
  "categories": [
    {"url": "https://www.aliexpress.com/category/phones.html", "img": "cat_phones.png", "ttl": "Phones"},
    {"url": "https://www.aliexpress.com/category/computers.html", "img": "cat_computers.png", "ttl": "Computers"},
    {"url": "https://www.aliexpress.com/category/home.html", "img": "cat_home.png", "ttl": "Home"},
    {"url": "https://www.aliexpress.com/category/sports.html", "img": "cat_sports.png", "ttl": "Sports"},
    {"url": "https://www.aliexpress.com/category/fashion.html", "img": "cat_fashion.png", "ttl": "Fashion"},
    {"url": "https://www.aliexpress.com/category/toys.html", "img": "cat_toys.png", "ttl": "Toys"}
  ],
  "brands": [
    {"url": "https://www.aliexpress.com/store/1001.html", "img": "brand_1.png"},
    {"url": "https://www.aliexpress.com/store/1002.html", "img": "brand_2.png"},
    {"url": "https://www.aliexpress.com/store/1003.html", "img": "brand_3.png"},
    {"url": "https://www.aliexpress.com/store/1004.html", "img": "brand_4.png"}
  ],
  "specialPromoShow": true,
  "specialPromoIMG": {"en": "promo_en.jpg", "pt": "promo_pt.jpg"},
  "specialPromoURL": "https://www.aliexpress.com/sale/promo.html",
  "specialDealBannerIMG": {"en": "https://shopapp.example/_src-app/banners/deal_en.jpg"},
  "specialDealBannerURL": "https://www.aliexpress.com/sale/deal.html"
}
