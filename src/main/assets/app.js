// The page's side: each button makes one call on the native bridge, and the app answers through
// receive({kind, data}) or receive({kind, error}).
const $ = (id) => document.getElementById(id);
const theme = () => (matchMedia('(prefers-color-scheme: dark)').matches ? 'dark' : 'light');
let release = null;
let polling = null;

function show(id, text) { $(id).textContent = text; }
function size(bytes) { return bytes < 1024 * 1024 ? (bytes / 1024).toFixed(1) + ' KB' : (bytes / 1024 / 1024).toFixed(1) + ' MB'; }

$('scan').onclick = () => Native.scan();
$('pair').onclick = () => { show('pair-message', '正在连接…'); Native.pair($('code').value); };
$('gallery').onclick = () => Native.gallery(theme());
$('files').onclick = () => Native.files();
$('check').onclick = () => { show('update-message', '正在检查更新…'); Native.checkUpdate(); };
$('download').onclick = () => { Native.download(release.id); polling = setInterval(() => Native.updateStatus(), 1000); };
$('install').onclick = () => Native.install(release.id);
$('stats-switch').onchange = (event) => Native.setStats(event.target.checked);
Native.stats();

function attachment(item) {
  const row = document.createElement('li');
  if (item.thumbnail) { const image = document.createElement('img'); image.src = item.thumbnail; row.append(image); }
  const text = document.createElement('span'); text.textContent = item.name + '（' + size(item.size) + '）'; row.append(text);
  const button = document.createElement('button'); button.textContent = '上传';
  button.onclick = () => Native.upload(item.localId);
  row.append(button);
  row.id = 'attachment-' + item.localId;
  $('attachments').append(row);
}

const handlers = {
  scan: (data) => { $('code').value = data; show('pair-message', '正在连接…'); },
  pair: (report) => {
    show('pair-message', report.message + '\n手机 ' + report.client.version + ' · 电脑 ' + report.server.version);
    Native.track('pair_result', 'success', crypto.randomUUID());
    Native.flushSoon();
  },
  report: (report) => show('pair-message', $('pair-message').textContent + '\n'
    + report.issues.map((issue) => issue.reason + '：' + issue.instruction).join('\n')),
  attachment,
  progress: (data) => show('attachment-message', '上传中 ' + data.percent + '%'),
  upload: (data) => show('attachment-message', '已上传' + (data.frameIds.length ? '，画面 ' + data.frameIds.length + ' 张' : '')
    + (data.warning ? '\n' + data.warning : '')),
  update: (data) => {
    release = data.release;
    show('update-message', '当前版本 ' + data.currentVersion + '\n' + (data.configured === false ? data.message
      : release ? '发现新版本 ' + release.version + '\n' + release.notes.join('\n') : '已是最新版本'));
    $('download').hidden = !release;
    $('announcements').replaceChildren(...data.announcements.map((item) => {
      const row = document.createElement('li'); row.textContent = item.title + '：' + item.body; return row;
    }));
  },
  download: (job) => {
    const text = { downloading: '正在下载 ' + job.percent + '%', verifying: '正在校验', ready: '已下载，可以安装', error: job.message }[job.state];
    if (text) show('update-message', text);
    if (job.state === 'ready' || job.state === 'error') clearInterval(polling);
    $('install').hidden = job.state !== 'ready';
  },
  install: (data) => show('update-message', data.message),
  stats: (data) => {
    $('stats-switch').checked = data.enabled;
    show('stats-message', data.enabled ? '已开启，待发送 ' + data.queued + ' 条' + (data.dropped ? '，已丢弃 ' + data.dropped + ' 条' : '') : '已关闭');
  },
};
const errors = { scan: 'pair-message', pair: 'pair-message', attachment: 'attachment-message', upload: 'attachment-message',
  update: 'update-message', download: 'update-message', install: 'update-message', stats: 'stats-message' };

window.receive = (message) => {
  if ('error' in message) {
    show(errors[message.kind], message.error);
    if (message.kind === 'pair') Native.track('pair_result', 'failure', crypto.randomUUID());
    return;
  }
  handlers[message.kind](message.data);
};
