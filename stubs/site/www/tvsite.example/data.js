// The website's episode list, as the start serves it.
window.MH_EPISODES = [
  {"season": 6, "episode": 1, "code": "S06E01", "title": "Season 6 • Episode 1", "videoPath": "/video/s06e01"},
  {"season": 7, "episode": 1, "code": "S07E01", "title": "Season 7 • Episode 1", "videoPath": "/video/s07e01"},
  {"season": 7, "episode": 2, "code": "S07E02", "title": "Season 7 • Episode 2", "videoPath": "/video/s07e02"},
  {"season": 7, "episode": 3, "code": "S07E03", "title": "Season 7 • Episode 3", "videoPath": "/video/s07e03"},
  {"season": 7, "episode": 4, "code": "S07E04", "title": "Season 7 • Episode 4", "videoPath": "/video/s07e04"},
  {"season": 7, "episode": 5, "code": "S07E05", "title": "Season 7 • Episode 5", "videoPath": "/video/s07e05"}
];
