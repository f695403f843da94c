{"version":"1.0.1","manifestUrl":"http://api.example/rest/v1/getManifestJson.do","packages":{"win":{"url":"http://cdn.example/dist.zip"},"mac":{"url":"http://cdn.example/dist.zip"}}}
