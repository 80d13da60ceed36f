{
  "status": true,
  "result": [
    {"p_name": "com.example.datasaver", "app_name": "data saver pro", "desc": "Cut the data your apps use", "ic_name": "datasaver.png"},
    {"p_name": "com.example.wifimap", "app_name": "wifi finder", "desc": "Find free Wi-Fi near you", "ic_name": "wifimap.png"}
  ]
}
