-- The parser the app ships, used until the server's parser files are downloaded: every url plays
-- as it is. parse(activity, url) hands the result back through the Java function parseResult.
function parse(activity, url)
  local quoted = string.gsub(url, '(["\\])', '\\%1')
  parseResult('{"res":200,"status":true,"preferredUrl":"' .. quoted .. '","htmlUrl":"' .. quoted .. '"}')
end
