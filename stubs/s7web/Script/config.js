// Web-Ordner der SPS: Zugang für die App.
var config = { user: 'haus', password: 'tuer-auf' };
