-- The plainest parser: every url plays as it is. parse(activity, url) hands the result back
-- through the Java function registered as parseResult.
function parse(activity, url)
  local quoted = string.gsub(url, '(["\\])', '\\%1')
  parseResult('{"res":200,"status":true,"preferredUrl":"' .. quoted .. '","htmlUrl":"' .. quoted .. '"}')
end
