/*
 * 正文编辑页脚本。每个函数对应 WebEditView 的一个方法；
 * 回调走 JS 接口 window.editor（onReady、onHtmlChange、onDecorationChange、onUndoChange、
 * onBodyClick、onSearchMarkTop）与 MyWebView 的 window.javaHandler（onImageError）。
 */
var RE = {};

RE.el = function () {
    return document.getElementById('editor');
};

RE.call = function (name) {
    if (!window.editor || !window.editor[name]) return;
    var args = Array.prototype.slice.call(arguments, 1);
    window.editor[name].apply(window.editor, args);
};

RE.exec = function (cmd, value) {
    RE.el().focus();
    document.execCommand(cmd, false, value === undefined ? '' : value);
};

/* rgb(r, g, b) -> #rrggbb；透明返回空串 */
RE.toHex = function (color) {
    if (!color) return '';
    var m = /rgba?\((\d+),\s*(\d+),\s*(\d+)(?:,\s*([\d.]+))?\)/i.exec(color);
    if (!m) return color.toLowerCase();
    if (m[4] !== undefined && parseFloat(m[4]) === 0) return '';
    var hex = '#';
    for (var i = 1; i <= 3; i++) {
        var h = parseInt(m[i], 10).toString(16);
        hex += h.length < 2 ? '0' + h : h;
    }
    return hex;
};

/* 把正文传回 Java */
function notifyHtml() {
    // 搜索标记保持 NoteActivity 写入时的原样，以便保存前去除
    var html = RE.el().innerHTML.replace(/<b id="searchmark">SearchMark<\/b>/g, "<b id='searchmark'>SearchMark</b>");
    RE.call('onHtmlChange', html);
    notifyUndo();
}

function notifyUndo() {
    RE.call('onUndoChange', document.queryCommandEnabled('undo'), document.queryCommandEnabled('redo'));
}

/* 当前选区的格式状态 */
function notifyDecoration() {
    var states = [];
    var names = ['bold', 'italic', 'underline', 'strikeThrough', 'subscript', 'superscript',
        'insertOrderedList', 'insertUnorderedList', 'justifyLeft', 'justifyCenter', 'justifyRight', 'justifyFull'];
    var types = ['BOLD', 'ITALIC', 'UNDERLINE', 'STRIKETHROUGH', 'SUBSCRIPT', 'SUPERSCRIPT',
        'ORDEREDLIST', 'UNORDEREDLIST', 'JUSTIFYLEFT', 'JUSTIFYCENTER', 'JUSTIFYRIGHT', 'JUSTIFYFULL'];
    for (var i = 0; i < names.length; i++) {
        try {
            if (document.queryCommandState(names[i])) states.push(types[i]);
        } catch (e) {
        }
    }
    var size = document.queryCommandValue('fontSize') || '';
    var fore = RE.toHex(document.queryCommandValue('foreColor'));
    var back = RE.toHex(document.queryCommandValue('hiliteColor') || document.queryCommandValue('backColor'));
    RE.call('onDecorationChange', states.join(','), String(size), fore, back);
}

function setHtml(html) {
    RE.el().innerHTML = html;
}

function setBaseFontSize(px) {
    RE.el().style.fontSize = px + 'px';
}

function undo() { RE.exec('undo'); }
function redo() { RE.exec('redo'); }
function setBold() { RE.exec('bold'); }
function setItalic() { RE.exec('italic'); }
function setUnderline() { RE.exec('underline'); }
function setStrikeThrough() { RE.exec('strikeThrough'); }
function setSubscript() { RE.exec('subscript'); }
function setSuperscript() { RE.exec('superscript'); }
function setAlignLeft() { RE.exec('justifyLeft'); }
function setAlignCenter() { RE.exec('justifyCenter'); }
function setAlignRight() { RE.exec('justifyRight'); }
function setAlignFull() { RE.exec('justifyFull'); }
function setIndent() { RE.exec('indent'); }
function setOutdent() { RE.exec('outdent'); }
function setBullets() { RE.exec('insertUnorderedList'); }
function setNumbers() { RE.exec('insertOrderedList'); }
function setBlockquote() { RE.exec('formatBlock', '<blockquote>'); }
function clearFormat() { RE.exec('removeFormat'); }
function insertHr() { RE.exec('insertHorizontalRule'); }
function insertNewLine() { RE.exec('insertParagraph'); }
function insertHtml(html) { RE.exec('insertHTML', html); }
function setFontSize(size) { RE.exec('fontSize', String(size)); }
function setTextColor(color) { RE.exec('foreColor', color); }

function setTextBackgroundColor(color) {
    RE.exec('styleWithCSS', true);
    RE.exec('hiliteColor', color);
    RE.exec('styleWithCSS', false);
}

function setHeading(tag) {
    RE.exec('formatBlock', '<' + tag + '>');
}

function insertImage(path, alt, more) {
    var html = "<img class='img-responsive' onerror='attImgNoFind(this)' alt='" + (alt || '').replace(/'/g, '&#39;')
        + "' src='" + path.replace(/'/g, '%27') + "' tag='attAnnex'/>";
    if (!more) html += '<br/>';
    RE.exec('insertHTML', html);
    if (!more) RE.el().focus();
}

/* 文件名相同的图片 */
RE.imagesByName = function (name) {
    var list = [];
    var imgs = RE.el().getElementsByTagName('img');
    for (var i = 0; i < imgs.length; i++) {
        var src = imgs[i].getAttribute('src') || '';
        var file = src.split('?')[0].split('#')[0];
        file = file.substring(file.lastIndexOf('/') + 1);
        if (file === name) list.push(imgs[i]);
    }
    return list;
};

function replaceImage(name) {
    var imgs = RE.imagesByName(name);
    for (var i = 0; i < imgs.length; i++) {
        var src = imgs[i].getAttribute('src').split('?')[0];
        imgs[i].setAttribute('src', src + '?t=' + new Date().getTime());
    }
}

function removeImage(name) {
    var imgs = RE.imagesByName(name);
    for (var i = 0; i < imgs.length; i++) {
        imgs[i].parentNode.removeChild(imgs[i]);
    }
}

function scrollToSearchMark() {
    var mark = document.getElementById('searchmark');
    if (!mark) return;
    var top = 0;
    for (var node = mark; node; node = node.offsetParent) top += node.offsetTop;
    RE.call('onSearchMarkTop', top);
}

/* 附件图片载入失败：交给 Java 修复（路径、解密或重新下载） */
function attImgNoFind(img) {
    var src = img.getAttribute('src') || '';
    if (window.javaHandler) window.javaHandler.onImageError(src.split('?')[0]);
}

/* Java 修复路径后替换图片地址 */
function updateNewImage(oldPath, newPath) {
    var imgs = RE.el().getElementsByTagName('img');
    for (var i = 0; i < imgs.length; i++) {
        if ((imgs[i].getAttribute('src') || '').split('?')[0] === oldPath) imgs[i].setAttribute('src', newPath);
    }
    notifyHtml();
}

RE.isWeb = function (src) {
    return /^(https?|ftp|data):/i.test(src);
};

document.addEventListener('DOMContentLoaded', function () {
    var el = RE.el();
    el.addEventListener('input', function () {
        notifyHtml();
        notifyDecoration();
    });
    el.addEventListener('keyup', notifyDecoration);
    el.addEventListener('click', function (e) {
        var t = e.target;
        while (t && t !== el && t.tagName !== 'IMG' && t.tagName !== 'A') t = t.parentNode;
        if (t && t.tagName === 'IMG') {
            var src = t.getAttribute('src') || '';
            RE.call('onBodyClick', 'Image', src, RE.isWeb(src) ? '0' : '1');
        } else if (t && t.tagName === 'A') {
            e.preventDefault();
            RE.call('onBodyClick', 'Link', t.getAttribute('href') || '', t.textContent || '');
        } else {
            RE.call('onBodyClick', 'Text', '', '');
        }
        notifyDecoration();
    });
    document.addEventListener('selectionchange', notifyDecoration);
    RE.call('onReady');
});
